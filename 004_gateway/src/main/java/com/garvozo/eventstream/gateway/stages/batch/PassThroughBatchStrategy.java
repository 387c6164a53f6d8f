/*
 * Forwards events downstream one at a time on an executor, without grouping them. process appends
 * each event to a queue under the instance lock and starts a worker task when none is running. The
 * worker drains the queue, forwarding each Submit or Shutdown and blocking on that event's future
 * before it takes the next one. Events are therefore forwarded in arrival order, with at most one
 * in flight.
 */
package com.garvozo.eventstream.gateway.stages.batch;

import com.garvozo.eventstream.gateway.stages.StageEvent;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link BatchStrategy} that doesn't keep any events for batching, forwarding them immediately after a 'process' call.
 */
public class PassThroughBatchStrategy extends BatchStrategy {

    private final Executor executor;
    /**
     * Holds the pending queue and the running flag that callers of process and the worker task
     * share.
     */
    private final ForwardSynchronizer synchronizer = new ForwardSynchronizer();

    public PassThroughBatchStrategy(Executor executor) {
        this.executor = executor;
    }

    @Override
    public int queuedEventCount() {
        return synchronizer.pendingEvents.size();
    }

    @Override
    public int queueSize() {
        // No events are held back for batching, so the batch size is zero; waiting events are
        // counted by queuedEventCount instead.
        return 0;
    }

    @Override
    public void process(StageEvent event) {
        // This lock pairs with the poll in run, so "enqueue and maybe start" cannot interleave
        // with "find the queue empty and clear the flag". Otherwise an event added in that gap
        // could sit in the queue with no worker running.
        synchronized (this) {
            synchronizer.queueEvent(event);
        }
    }

    private class ForwardSynchronizer implements Runnable {

        private final AtomicBoolean processing = new AtomicBoolean(false);
        private final Queue<StageEvent> pendingEvents = new LinkedList<>();

        public void queueEvent(StageEvent event) {
            pendingEvents.add(event);
            // Only the caller that flips the flag from false to true submits the worker, so at
            // most one run loop is active.
            if (processing.compareAndSet(false, true)) {
                executor.execute(this);
            }
        }

        @Override
        public void run() {
            while (true) {
                StageEvent event;
                synchronized (PassThroughBatchStrategy.this) {
                    event = pendingEvents.poll();
                    if (event == null) {
                        processing.set(false);
                        break;
                    }
                }

                // An event of any other kind is dequeued without being forwarded, though the loop
                // still joins its future.
                if (event instanceof StageEvent.Submit submit) {
                    forwardEvents(submit, null);
                } else if (event instanceof StageEvent.Shutdown shutdown) {
                    forwardEvents(null, shutdown);
                }

                //wait until the event is fully processed before processing any more events
                event.future().join();
            }
        }
    }

}
