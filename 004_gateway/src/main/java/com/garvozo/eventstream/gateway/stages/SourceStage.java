/*
 * Bridges an external source into the pipeline. The source receives a Subscriber on startup and
 * pushes batches through it, and each event in a batch becomes its own single-event submit
 * forwarded downstream. An atomic SHUTDOWN/STARTED flag gates both startup and intake, so batches
 * arriving while shut down are answered with error results instead of being forwarded. The future
 * returned for a batch completes once every per-event future has completed, with results in input
 * order. On unsubscribe the source is shut down and a shutdown event is pushed downstream, and its
 * future signals when that work is complete.
 */
package com.garvozo.eventstream.gateway.stages;

import com.codahale.metrics.Snapshot;
import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.EventResultList;
import com.garvozo.eventstream.SourceDescriptor;
import com.garvozo.eventstream.gateway.api.EventStreamSource;
import com.garvozo.eventstream.stage.StageState;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stage used for source integration. This is the entry point for submitted events from a source into
 * all subsequent stages.
 */
public class SourceStage extends Stage {

    public static final String ID = "source";

    private enum State {
        SHUTDOWN,
        STARTED
    }

    private final EventStreamSource source;
    /**
     * The flag starts as SHUTDOWN, so batches submitted before onSubscribed are rejected.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.SHUTDOWN);
    /**
     * One subscriber instance exists per stage and is handed to the source on each startup.
     */
    private final EventStreamSource.Subscriber subscriber = new Subscriber();

    public SourceStage(StageContext context, SourceDescriptor descriptor, EventStreamSource source) {
        super(ID, descriptor.typeId(), descriptor.name(), context);
        this.source = source;
    }

    @Override
    public Map<String, Number> getMetrics(Snapshot processTimeNs) {
        return Map.of(
            "received.count", receivedMeter.getCount(),
            "received.1min", receivedMeter.getOneMinuteRate(),
            "received.15min", receivedMeter.getFifteenMinuteRate(),
            "processTimeNs.mean", processTimeNs.getMean(),
            "processTimeNs.max", processTimeNs.getMax(),
            "processTimeNs.mostRecent", processTimeMostRecent(processTimeNs),
            "errors", errorCount()
        );
    }

    @Override
    public void onSubscribed() {
        synchronized (this) {
            // The compare-and-set starts the source only once until onUnsubscribe resets the flag
            // to SHUTDOWN.
            if (!state.compareAndSet(State.SHUTDOWN, State.STARTED)) {
                return;
            }
            try {
                source.onStartup(subscriber);
            } catch (Exception ex) {
                // The exception is caught here, so StageCell.startup sees no throw; it detects the
                // failure from this faulted status instead. The flag stays STARTED.
                setStatus(StageState.faulted(ex));
            }
        }
    }

    @Override
    public CompletableFuture<EventResult> onUnsubscribe() {
        source.onShutdown();
        // The flag is reset only after source.onShutdown returns, so submits made during that call
        // still pass the STARTED check.
        state.set(State.SHUTDOWN);
        // propagate a shutdown event through all subsequent stages.
        StageEvent.Shutdown shutdown = StageEvent.Shutdown.create();
        forward(shutdown);
        return shutdown.future();
    }

    @Override
    public ProcessResult process(StageEvent ignored) {
        // Events enter only through the subscriber, so this stage must sit at the head of a chain.
        throw new IllegalStateException("SourceStage should only forward events.");
    }

    private class Subscriber implements EventStreamSource.Subscriber {

        @Override
        public CompletableFuture<EventResultList> submitEvents(List<EventPayload> events) {
            // If the pipeline is shutdown. at this point, reject incoming events.
            if (!state.get().equals(State.STARTED)) {
                IllegalStateException exception = new IllegalStateException("Event Stream shutdown, unable to process events.");
                return CompletableFuture.completedFuture(
                    new EventResultList(Collections.nCopies(events.size(), EventResult.error(ID, exception))));
            }
            // mark incoming, and set clock.
            receivedMeter.mark(events.size());
            // One start time is shared by the whole batch and is also each submit's receive time,
            // so processTimeNs measures until the slowest event completes.
            long startTime = System.nanoTime();
            // forward all events down the pipeline
            List<CompletableFuture<EventResult>> futures = events.stream()
                .map(payload -> doForward(payload, startTime))
                .toList();
            // If any per-event future completes exceptionally, allOf does too, and no result list
            // is built. Otherwise join cannot block, because every future is already done.
            return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenCompose(unused -> {
                    processTimeNs.update(Duration.ofNanos(System.nanoTime() - startTime));
                    List<EventResult> results = futures.stream()
                        .map(CompletableFuture::join)
                        .toList();
                    return CompletableFuture.completedFuture(new EventResultList(results));
                });
        }

        //factory new event and forward down the chain
        private CompletableFuture<EventResult> doForward(EventPayload event, long receiveTimeNano) {
            CompletableFuture<EventResult> future = new CompletableFuture<>();
            // Each submit wraps exactly one payload with its own future, which matches the
            // single-event submits that later stages assert.
            StageEvent.Submit nextEvent = new StageEvent.Submit(List.of(event), receiveTimeNano, 1, future);
            SourceStage.this.forward(nextEvent);
            return future;
        }

        @Override
        public void onError(Throwable throwable) {
            SourceStage.this.onError(throwable);
        }
    }
}
