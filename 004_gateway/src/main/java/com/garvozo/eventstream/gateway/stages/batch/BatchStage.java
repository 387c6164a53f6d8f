/*
 * Adapts a BatchStrategy to the stage pipeline: process marks the received meter for submits and
 * hands every event to the strategy, which calls back later with a merged batch, a shutdown, or
 * both. The callback is registered in onSubscribed and cleared in onUnsubscribe; while none is
 * set, the strategy's forwardEvents delivers nothing.
 */
package com.garvozo.eventstream.gateway.stages.batch;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Snapshot;
import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.gateway.stages.Stage;
import com.garvozo.eventstream.gateway.stages.StageContext;
import com.garvozo.eventstream.gateway.stages.StageEvent;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class BatchStage extends Stage {

    public static final String ID = "batch";

    private final BatchStrategy batch;
    private final Gauge<Integer> queueSize;

    public BatchStage(StageContext context, BatchStrategy batch) {
        super(ID, ID, "Batch", context);
        this.batch = batch;
        // The gauge reports the strategy's unflushed event count for the queue.eventCount metric.
        this.queueSize = context.metrics().gauge(METRIC_QUEUED_EVENT_COUNT, () -> batch::queuedEventCount);
    }

    @Override
    public Map<String, Number> getMetrics(Snapshot processTimeNs) {
        return Map.of(
            "received.count", receivedMeter.getCount(),

            "queue.eventCount", queueSize.getValue(),
            "queue.maxSize", batch.queueSize(), /* zero indicates unbounded */

            "processTimeNs.mean", processTimeNs.getMean(),
            "processTimeNs.max", processTimeNs.getMax(),
            "processTimeNs.mostRecent", processTimeMostRecent(processTimeNs)
        );
    }

    @Override
    public void onSubscribed() {
        batch.onBatchReady(this::onEventsReady);
    }

    // passed from the strategy back into the stage for forwarding
    protected void onEventsReady(StageEvent.Submit batch, StageEvent.Shutdown shutdown) {
        // On shutdown, a batch delivered with it is completed as aborted, with a warning if it
        // still holds payloads, and then the shutdown moves on; otherwise a batch is forwarded
        // unchanged, and a call with both arguments null does nothing.
        if (shutdown != null) {
            if (batch != null) {
                int unprocessedEvents = batch.events().size();
                if (unprocessedEvents > 0) {
                    log().warnf(
                        "Shutdown event stream; dropping unprocessed events in the buffer queue: %s.",
                        unprocessedEvents
                    );
                }
                // Aborting the merged batch completes every original submit with the same aborted
                // result through the future built in Submit.combine.
                batch.complete(EventResult.aborted(ID, null));
            }
            forward(shutdown);
        } else if (batch != null) {
            forward(batch);
        }
    }

    @Override
    public CompletableFuture<EventResult> onUnsubscribe() {
        // The listener is cleared before base unsubscribing, so a flush finishing afterwards is
        // not forwarded from a detached stage.
        batch.onBatchReady(null);
        return super.onUnsubscribe();
    }

    @Override
    public ProcessResult process(StageEvent event) {
        long start = System.nanoTime();
        if (event instanceof StageEvent.Submit) {
            receivedMeter.mark();
        }
        batch.process(event);
        // The time covers only handing the event to the strategy, not the later flush.
        processTimeNs.update(Duration.ofNanos(System.nanoTime() - start));
        return ProcessResult.CONTINUE;
    }

}
