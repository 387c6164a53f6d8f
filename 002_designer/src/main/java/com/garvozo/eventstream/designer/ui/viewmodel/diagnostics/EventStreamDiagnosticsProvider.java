/*
 * Polls the gateway over RPC once a second for a stream's diagnostics, condenses selected
 * per-stage metrics into a DiagnosticsData record and fires it to registered data listeners.
 * initialize subscribes to the designer state: a post-save flag or a pending-save state stops
 * polling, and any other state restarts it. Each tick runs update, which uses isUpdating and
 * updateCount to skip ticks while a run is in progress. It reads the batch, encoder-1, encoder-2,
 * filter, source and handler stages, fires the event, then stores the snapshot that getDiagnostics
 * returns. A missing stage, or one with no metrics, contributes zero or an undefined rate.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.diagnostics;

import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.designer.ui.viewmodel.SubtextStateInfo;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.eventstream.stage.StageDiagnostics;
import com.garvozo.eventstream.stage.StageError;
import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.designer.event.data.DataEventListener;
import com.garvozo.ignition.designer.event.data.DataEventSupport;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class EventStreamDiagnosticsProvider implements Disposable {
    private final String projectName;
    private final String resourceFolderPath;
    private final EventStreamRpc rpc;

    /**
     * Created lazily by dataEventSupport(), so it stays null until a listener is added or an event
     * fires; dispose checks for that.
     */
    private DataEventSupport<EventStreamDiagnosticsProvider, DiagnosticsData> dataEventSupport;
    /**
     * Replaced on every startTimer and set to null by stopTimer, so it is non-null only while
     * polling is active.
     */
    private Timer timer;
    /**
     * Set only after an update has fired its event, so it is null until the first poll that
     * returns a snapshot.
     */
    private EventStreamDiagnostics lastDiagnostics;

    private boolean isUpdating;
    /**
     * Reset only once it passes 5, so ticks skipped during separate busy periods add up toward the
     * limit.
     */
    private int updateCount = 0;

    public EventStreamDiagnosticsProvider(
        String projectName,
        String resourceFolderPath,
        EventStreamRpc rpc
    ) {
        this.projectName = projectName;
        this.resourceFolderPath = resourceFolderPath;
        this.rpc = rpc;
    }

    /**
     * Nothing polls until a state arrives here; the subscriber's first callback does nothing and
     * the second routes each state to update(SubtextStateInfo).
     */
    public void initialize(PropertyPublisherReadOnly<SubtextStateInfo> stateInfo) {
        stateInfo.subscribe(
            PropertySubscriber
                .create(ignore -> {}, this::update)
        );
    }


    private void startTimer() {
        // Cancelling first means a restart never leaves the previous Timer running beside the new
        // one; Timer.cancel does not stop a run already in progress.
        stopTimer();

        TimerTask task = new TimerTask() {
            public void run() {
                // A failed poll, e.g. an unreachable gateway, must not end the timer's thread; the
                // next tick polls again.
                try {
                    update();
                } catch (RuntimeException e) {
                    // Clearing the flag lets the next tick poll again instead of being counted as
                    // a skipped tick.
                    isUpdating = false;
                }
            }
        };

        timer = new Timer();
        // Delay 0 polls at once, then every 1000 ms at a fixed rate, so a late tick is followed by
        // catch-up runs.
        timer.scheduleAtFixedRate(task, 0, 1_000);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private EventStreamDiagnostics getDiagnosticsFromGateway() {
        return rpc.getDiagnostics(projectName, resourceFolderPath);
    }

    public EventStreamDiagnostics getDiagnostics() {
        return lastDiagnostics;
    }

    private void update() {
        // Skip ticks while an update is still running; after more than 5 skipped ticks the flag is cleared
        if (isUpdating) {
            updateCount++;
            if (updateCount > 5) {
                isUpdating = false;
                updateCount = 0;
            }
            return;
        }
        isUpdating = true;

        EventStreamDiagnostics diagnostics = getDiagnosticsFromGateway();
        // A null snapshot fires nothing and leaves lastDiagnostics unchanged.
        if (diagnostics == null) {
            isUpdating = false;
            return;
        }

        // Each helper returns a fixed-position list: index 0 and 1 hold the two values named on
        // the following lines.
        List<Long> bufferMetrics = updateBufferMetrics(diagnostics);
        Long bufferCount = bufferMetrics.get(0);
        Long bufferMax = bufferMetrics.get(1);
        List<Rate> encoderMetrics = updateEncoderMetrics(diagnostics);
        Rate sourceEncoderRate = encoderMetrics.get(0);
        Rate transformEncoderRate = encoderMetrics.get(1);
        List<Long> filterMetrics = updateFilterMetrics(diagnostics);
        Long filterInCount = filterMetrics.get(0);
        Long filterOutCount = filterMetrics.get(1);
        long sourceCount = updateSourceMetrics(diagnostics);
        long handlerCount = updateHandlerCount(diagnostics);
        // The limit of 5 is passed to mostRecentErrors, and the list it returns goes to listeners
        // unchanged.
        List<StageError> mostRecentErrors = diagnostics.mostRecentErrors(5);

        // Listeners are notified before lastDiagnostics is replaced, so getDiagnostics called from
        // a listener still returns the previous snapshot.
        fireOnDataEvent(new DiagnosticsData(
            sourceCount,
            filterInCount,
            filterOutCount,
            sourceEncoderRate,
            transformEncoderRate,
            handlerCount,
            bufferCount,
            bufferMax,
            mostRecentErrors
        ));

        lastDiagnostics = diagnostics;

        isUpdating = false;
    }

    /**
     * Sums received.count over every stage whose id starts with "handler". Sorting does not change
     * the total.
     */
    private long updateHandlerCount(EventStreamDiagnostics diagnostics) {
        // Example: stages handler-a with received.count 10 and handler-b with 5 give 15; no
        // matching stage gives 0.
        List<String> keys = diagnostics.stageDiagnostics().keySet().stream()
            .filter(it -> it.startsWith("handler"))
            .sorted()
            .toList();

        // AtomicLong only serves as a mutable holder that the lambda below can add to.
        AtomicLong totalCount = new AtomicLong();
        for (String key : keys) {
            getStageDiagnostics(diagnostics, key)
                .ifPresent(handlerDiagnostics -> totalCount.addAndGet(handlerDiagnostics.metrics().get("received.count").longValue()));
        }

        return totalCount.get();
    }

    private List<Long> updateBufferMetrics(EventStreamDiagnostics diagnostics) {
        // Defaults to [0, 0] when the batch stage is missing; otherwise index 0 is
        // queue.eventCount and index 1 is queue.maxSize.
        final AtomicReference<List<Long>> metrics = new AtomicReference<>(List.of(0L, 0L));
        getStageDiagnostics(diagnostics, "batch")
            .ifPresent(bufferDiagnostics ->
                metrics.set(
                    List.of(
                        bufferDiagnostics.metrics().get("queue.eventCount").longValue(),
                        bufferDiagnostics.metrics().get("queue.maxSize").longValue()
                    )
                )
            );
        return metrics.get();
    }

    private List<Rate> updateEncoderMetrics(EventStreamDiagnostics diagnostics) {
        // encoder-1 feeds the source rate and encoder-2 the transform rate; each stays 0 with
        // UNDEFINED when its stage is missing.
        final AtomicReference<Rate> sourceEncoderRate = new AtomicReference<>(new Rate(0D, Rate.RateType.UNDEFINED));
        getStageDiagnostics(diagnostics, "encoder-1")
            .ifPresent(encoderDiagnostics -> sourceEncoderRate.set(Rate.toMeanRate(encoderDiagnostics)));
        final AtomicReference<Rate> transformEncoderRate = new AtomicReference<>(new Rate(0D, Rate.RateType.UNDEFINED));
        getStageDiagnostics(diagnostics, "encoder-2")
            .ifPresent(encoderDiagnostics -> transformEncoderRate.set(Rate.toMeanRate(encoderDiagnostics)));

        return List.of(sourceEncoderRate.get(), transformEncoderRate.get());
    }

    private List<Long> updateFilterMetrics(EventStreamDiagnostics diagnostics) {
        // Defaults to [0, 0]; otherwise index 0 is the filter's received.count and index 1 its
        // forwarded.count.
        final AtomicReference<List<Long>> metrics = new AtomicReference<>(List.of(0L, 0L));

        getStageDiagnostics(diagnostics, "filter")
            .ifPresent(filterDiagnostics -> {
                metrics.set(List.of(
                    filterDiagnostics.metrics().get("received.count").longValue(),
                    filterDiagnostics.metrics().get("forwarded.count").longValue()
                ));
            });

        return metrics.get();
    }

    private long updateSourceMetrics(EventStreamDiagnostics diagnostics) {
        // Stays 0 when the source stage is missing.
        AtomicLong sourceCount = new AtomicLong(0);

        getStageDiagnostics(diagnostics, "source")
            .ifPresent(sourceDiagnostics ->
                sourceCount.set(sourceDiagnostics.metrics().get("received.count").longValue())
            );
        return sourceCount.get();
    }

    private static Optional<StageDiagnostics> getStageDiagnostics(EventStreamDiagnostics diagnostics, String stageId) {
        StageDiagnostics stageDiagnostics = diagnostics.getStageDiagnostics(stageId);
        // A stage with an empty metric map is treated like a missing stage, so every caller falls
        // back to its zero default.
        if (stageDiagnostics == null || stageDiagnostics.metrics() == null || stageDiagnostics.metrics().isEmpty()) {
            return Optional.empty();
        } else
            return Optional.of(stageDiagnostics);
    }

    private DataEventSupport<EventStreamDiagnosticsProvider, DiagnosticsData> dataEventSupport() {
        if (dataEventSupport == null) {
            // This provider is passed as the event source that listeners receive.
            dataEventSupport = new DataEventSupport<>(this);
        }
        return dataEventSupport;
    }

    public void addDataListener(DataEventListener<EventStreamDiagnosticsProvider, DiagnosticsData> listener) {
        dataEventSupport().addListener(listener);
    }

    public void removeDataListener(DataEventListener<EventStreamDiagnosticsProvider, DiagnosticsData> listener) {
        dataEventSupport().removeListener(listener);
    }

    private void fireOnDataEvent(DiagnosticsData data) {
        dataEventSupport().fireOnData(data);
    }


    private void update(SubtextStateInfo info) {
        // Any other state calls startTimer, which rebuilds the timer and polls at once, so
        // repeated non-save states each trigger an immediate poll.
        if (info.has(SubtextStateInfo.Flag.POST_SAVE) || info.state() == SubtextStateInfo.State.PENDING_SAVE)
            stopTimer();
        else
            startTimer();
    }

    /**
     * handlerProcessedCount is the sum from updateHandlerCount; bufferCount and bufferMax come
     * from the batch stage.
     */
    public record DiagnosticsData(
        long sourceCount,
        long filterInCount,
        long filterOutCount,
        Rate sourceEncoderRate,
        Rate transformEncoderRate,
        long handlerProcessedCount,
        long bufferCount,
        long bufferMax,
        List<StageError> mostRecentErrors
    ) {}

    @Override
    public void dispose() {
        // Stops polling before releasing listener support, so no later tick fires into disposed
        // support.
        stopTimer();
        if (dataEventSupport != null) {
            dataEventSupport.dispose();
        }
    }
}
