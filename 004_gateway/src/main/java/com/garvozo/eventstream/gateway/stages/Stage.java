package com.garvozo.eventstream.gateway.stages;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.google.common.collect.EvictingQueue;
import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.EventStreamConstants;
import com.garvozo.eventstream.EventStreamResource;
import com.garvozo.eventstream.gateway.util.EventStreamKey;
import com.garvozo.eventstream.stage.StageDiagnostics;
import com.garvozo.eventstream.stage.StageError;
import com.garvozo.eventstream.stage.StageState;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Processing an event can occur in many different ways depending on the implementation.
 * For a {@link Stage.ProcessResult#CONTINUE} result, the event should be forwarded to the next stage,
 * by calling {@link #forward(StageEvent)}.
 * <p>
 * The getMetrics method should return any relevant metrics that have been gathered during processing
 * of events.
 * <p>
 * Filter implementations have access to the following state keys in a dictionary:
 * {@link #STATE_TEST_KEY}, {@link #STATE_LAST_EVENT_KEY}, {@link #STATE_LAST_EMITTED_EVENT_KEY}.
 */
public abstract class Stage {

    /**
     * Implementations must implement this method. Process the given event, and return
     * the {@link ProcessResult}.
     *
     * @param event the event to process
     * @return the result of processing
     */
    public abstract ProcessResult process(StageEvent event);

    /**
     * Called when the stage has been subscribed to and all of its downstream stages have started.
     */
    public void onSubscribed() throws Exception {}

    /**
     * Called when the stage will no longer be receiving events as a result of the associated stream
     * being stopped.
     *
     * @return a future to complete when the unsubscribe operation is complete.
     */
    public CompletableFuture<EventResult> onUnsubscribe() {
        // The default has no cleanup and reports the event as handled by this stage.
        return CompletableFuture.completedFuture(EventResult.handled(id));
    }

    /**
     * State key in script context dictionary of <b>testMode</b>.
     */
    public static final String STATE_TEST_KEY = "testMode";

    /**
     * State key in script context dictionary of <b>lastEvent</b>.
     */
    public static final String STATE_LAST_EVENT_KEY = "lastEvent";

    /**
     * State key in script context dictionary of <b>lastEmittedEvent</b>.
     */
    public static final String STATE_LAST_EMITTED_EVENT_KEY = "lastEmittedEvent";

    protected static final String METRIC_RECEIVED = "received";

    protected static final String METRIC_QUEUED_EVENT_COUNT = "queue.eventCount";

    protected static final String METRIC_PROCESS_TIME = "processTimeNs";

    protected static final String METRIC_ERROR_COUNT = "errors";

    private final String id;

    private final String subTypeId;

    private final String label;

    private final LoggerEx logger;

    private final StageContext context;

    private final TagReferenceLocation referenceLocation;

    protected final Meter receivedMeter;

    protected final Timer processTimeNs;

    private final Counter errorCount;

    /**
     * Keeps only the ten most recent errors for diagnostics, while errorCount keeps the full
     * total.
     */
    private final EvictingQueue<StageError> errors = EvictingQueue.create(EventStreamConstants.ERROR_COUNT_MAX);

    /**
     * Forwarding goes through this wrapper so a stage with no subscriber drops events instead of
     * failing.
     */
    private final SafeSubscriber safeSubscriber = new SafeSubscriber();

    private StageState status = StageState.GOOD;

    private Subscriber subscriber;

    /**
     * Defaults to true; a stage can be opted out of diagnostics.
     */
    private boolean includeDiagnostics = true;

    protected Stage(String id, String subTypeId, String label, StageContext context) {
        this.id = id;
        this.subTypeId = subTypeId;
        this.label = label;
        this.logger = context.logger();
        this.context = context;
        receivedMeter = context.metrics().meter(METRIC_RECEIVED);
        errorCount = context.metrics().counter(METRIC_ERROR_COUNT);
        processTimeNs = context.metrics().timer(METRIC_PROCESS_TIME);
        EventStreamKey key = context.key();
        ResourceId resourceId = new ResourceId(key.project(), EventStreamResource.TYPE, key.path());
        // Tags script calls made by this stage with the stream's project, path and stage id; getId
        // is usable here because id is assigned first.
        referenceLocation = TagReferenceLocation.builder(resourceId)
                .setScope(ApplicationScope.toCode(ApplicationScope.GATEWAY))
                .set("stage", getId())
                .build();
    }

    public StageContext context() {
        return context;
    }

    public final String getId() {
        return id;
    }

    public final TagReferenceLocation getReferenceLocation() {
        return referenceLocation;
    }

    public final String getTypeId() {
        return subTypeId;
    }

    public final LoggerEx log() {
        return logger;
    }

    public final long errorCount() {
        return errorCount.getCount();
    }

    public final StageState getStatus() {
        return status;
    }

    public final void setStatus(StageState status) {
        this.status = status;
    }

    public final boolean includeDiagnostics() {
        return includeDiagnostics;
    }

    public final void setIncludeDiagnostics(boolean include) {
        this.includeDiagnostics = include;
    }

    public final List<StageError> getErrors() {
        // Returns a separate list so callers cannot change the evicting queue.
        return errors.stream().toList();
    }

    /**
     * Passing null detaches the stage, after which forwarded events are dropped.
     */
    public final void subscribe(Subscriber subscriber) {
        this.subscriber = subscriber;
    }

    public final Map<String, Number> getMetrics() {
        return getMetrics(processTimeNs.getSnapshot());
    }

    /**
     * Subclasses override this to expose metrics; the default reports none.
     */
    protected Map<String, Number> getMetrics(Snapshot snapshot) {
        return Collections.emptyMap();
    }

    protected long processTimeMostRecent(Snapshot processTimeNs) {
        long[] times = processTimeNs.getValues();
        // Reports the first value of the snapshot, or 0 when no process time has been recorded
        // yet.
        return times.length > 0 ? times[0] : 0L;
    }

    /**
     * Helper method to aggregate all relevant diagnostic information.
     * @return diagnostics result
     */
    public StageDiagnostics getDiagnostics() {
        return new StageDiagnostics(id, subTypeId, label, status, errors.stream().toList(), getMetrics());
    }

    /**
     * Forward the given event to all downstream subscribers.
     *
     * @param event the event to submit
     */
    protected final void forward(StageEvent event) {
        safeSubscriber.forward(event);
    }

    /**
     * Counts, stores and traces the error only; the event is not completed here, so callers
     * complete it themselves.
     */
    protected final void onError(Throwable throwable) {
        errorCount.inc();
        errors.add(StageError.fromThrowable(id, throwable));
        context.logger().tracef("Error in %s", id, throwable);
    }

    @FunctionalInterface
    public interface Subscriber {

        void forward(StageEvent event);
    }


    /**
     * ABORT makes StageCell complete the events of all later sibling cells as aborted instead of
     * processing them.
     */
    public enum ProcessResult {
        CONTINUE,
        ABORT
    }

    private final class SafeSubscriber implements Subscriber {

        @Override
        public void forward(StageEvent event) {
            // Read once into a local so a concurrent subscribe(null) between the check and the
            // call cannot cause a NullPointerException.
            Subscriber actualSubscriber = Stage.this.subscriber;
            if (actualSubscriber != null) {
                actualSubscriber.forward(event);
            }
        }
    }
}
