/*
 * Collects submits and flushes them as one combined submit once a quiet period (debounce) or a
 * maximum wait runs out, whichever comes first. process moves the two deadlines under queueLock
 * and keeps at most one timer pending; when it fires, the timer either re-arms for the remaining
 * time or triggers EventForwarder. The forwarder runs flushes on the executor one at a time,
 * waiting for each combined submit's future before allowing the next, and an atomic state records
 * whether another flush was asked for meanwhile. A shutdown cancels the forwarder for good and
 * delivers whatever is still queued together with the shutdown event.
 */
package com.garvozo.eventstream.gateway.stages.batch;

import com.google.common.collect.EvictingQueue;
import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.config.BatchConfig;
import com.garvozo.eventstream.gateway.stages.StageEvent;
import com.garvozo.eventstream.gateway.stages.StageEvent.Shutdown;
import com.garvozo.eventstream.gateway.stages.StageEvent.Submit;
import com.garvozo.ignition.common.util.annotations.GuardedBy;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public class DebounceBatchStrategy extends BatchStrategy {

    /**
     * IDLE: no flush running; FORWARDING: one flush in flight; FORWARDING_RUN_AFTER: the timer
     * fired during that flight, so one more flush follows when it completes.
     */
    private enum State {
        IDLE,
        FORWARDING,
        FORWARDING_RUN_AFTER
    }

    private final Object queueLock = new Object();
    private final Executor executor;
    private final ScheduledExecutorService scheduler;
    private final BatchConfig.Overflow overflow;

    private final int maxQueueSize;
    private final long debounceNs;
    private final long maxWaitNs;

    @GuardedBy("queueLock")
    private final SubmitQueue submitQueue;
    @GuardedBy("queueLock")
    private @Nullable ScheduledFuture<?> forwardFuture;
    @GuardedBy("queueLock")
    private final EventForwarder forwarder = new EventForwarder();
    /**
     * Deadline of the current max-wait window: -1 when none is open, Long.MAX_VALUE between a
     * timer firing and the flush taking its snapshot, so meanwhile only the debounce deadline
     * counts.
     */
    @GuardedBy("queueLock")
    private long nextMaxWaitNs = -1;
    @GuardedBy("queueLock")
    private long nextDebounceNs;

    /**
     * Atomic because forwarder callbacks change it on executor threads outside queueLock.
     */
    private final AtomicReference<State> forwardState = new AtomicReference<>(State.IDLE);

    public final boolean unboundedQueue;

    public DebounceBatchStrategy(Executor executor, ScheduledExecutorService scheduler, BatchConfig config) {
        // A configured size of zero or less selects the unbounded list; queueSize then reports 0.
        unboundedQueue = config.maxQueueSize() <= 0;
        this.executor = executor;
        this.scheduler = scheduler;

        submitQueue = unboundedQueue
            ? new ArrayListSubmitQueue()
            : new EvictingSubmitQueue(config.maxQueueSize());
        overflow = config.overflow();
        maxQueueSize = config.maxQueueSize();
        debounceNs = TimeUnit.MILLISECONDS.toNanos(config.debounceMs());
        maxWaitNs = TimeUnit.MILLISECONDS.toNanos(config.maxWaitMs());
    }

    @Override
    public int queuedEventCount() {
        return submitQueue.size();
    }

    @Override
    public int queueSize() {
        return unboundedQueue ? 0 : maxQueueSize;
    }

    @Override
    public void process(StageEvent event) {
        synchronized (queueLock) {
            if (event instanceof Submit submit) {
                long nanoTime = System.nanoTime();

                // Example: with 100 ms debounce, 1000 ms max wait and a submit every 50 ms, the
                // debounce deadline keeps moving, so the flush comes 1000 ms after the window
                // opened.
                // A window whose deadline passed while nothing was queued is stale, so a new one
                // opens with this submit.
                if (nextMaxWaitNs == -1 || (submitQueue.size() == 0 && nextMaxWaitNs < nanoTime)) {
                    // Opens a new max-wait window measured from this submit.
                    nextMaxWaitNs = nanoTime + maxWaitNs;
                }
                // Each submit pushes the debounce deadline further out.
                nextDebounceNs = nanoTime + debounceNs;

                addEvent(submit);

                // Only the earlier deadline matters. Example: debounce 100 ms, timer set at t=0
                // for t=100; a submit at t=60 moves debounce to 160, the pending timer is kept,
                // and at t=100 checkForward re-arms it for 60 ms.
                scheduleForward(Math.min(nextDebounceNs, nextMaxWaitNs) - nanoTime);

            } else if (event instanceof Shutdown shutdown) {
                // Cancelling first ensures no timer or forwarder flush can deliver after the
                // shutdown batch.
                cancelForwarding();
                shutdown(shutdown);
            }
        }
    }

    /**
     * Bounded and full: DROP_NEWEST completes the incoming submit as dropped and does not queue
     * it; DROP_OLDEST completes and removes the head, then queues the new submit.
     */
    private void addEvent(Submit submit) {
        if (unboundedQueue) {
            submitQueue.add(submit);

        } else if (submitQueue.size() == maxQueueSize) {
            if (overflow == BatchConfig.Overflow.DROP_NEWEST) {
                submit.complete(EventResult.dropped("batch"));

            } else if (overflow == BatchConfig.Overflow.DROP_OLDEST) {
                // getHead polls, so the queue has room again before the add; this path is reached
                // only for the bounded queue.
                Submit head = submitQueue.getHead();
                if (head != null) {
                    head.complete(EventResult.dropped("batch"));
                }
                submitQueue.add(submit);
            }
        } else {
            submitQueue.add(submit);
        }
    }

    /**
     * At most one timer is pending; a call while one is pending does nothing, and checkForward
     * catches up on moved deadlines.
     */
    private void scheduleForward(long delayNs) {
        if (forwardFuture == null) {
            forwardFuture = scheduler.schedule(this::checkForward, delayNs, TimeUnit.NANOSECONDS);
        }
    }

    private void checkForward() {
        synchronized (queueLock) {
            // Cleared first so the re-arm below, or a later submit, can schedule again.
            forwardFuture = null;

            long currentTime = System.nanoTime();
            long nextExecute = Math.min(nextDebounceNs, nextMaxWaitNs);

            if (currentTime >= nextExecute) {
                // Pinning this until forwardPendingEvents opens a new window keeps submits
                // arriving meanwhile from reusing the passed deadline, so their delay follows
                // debounce alone.
                nextMaxWaitNs = Long.MAX_VALUE;
                forwarder.run();
            } else {
                scheduleForward(nextExecute - currentTime);
            }
        }
    }

    /**
     * Cancellation is permanent because cancelled is never reset, so this strategy forwards no
     * timed flush after a shutdown.
     */
    private void cancelForwarding() {
        forwarder.cancel();
        nextMaxWaitNs = -1;
        if (forwardFuture != null) {
            // false lets a timer callback that has already started finish; it waits on queueLock
            // and then finds the forwarder cancelled.
            forwardFuture.cancel(false);
        }
    }

    /**
     * Runs under queueLock, so no submit slips in between snapshot and clear; combining an empty
     * snapshot still yields a submit with no payloads, which is delivered alongside the shutdown.
     */
    private void shutdown(Shutdown shutdown) {
        var queuedEventsClone = submitQueue.getSnapshot();
        submitQueue.clear();

        executor.execute(() -> forwardEvents(Submit.combine(queuedEventsClone), shutdown));
    }

    /**
     * Both implementations return a copy from getSnapshot, so clearing afterwards leaves the copy
     * intact.
     */
    private interface SubmitQueue {

        int size();

        void add(Submit submit);

        Submit getHead();

        List<Submit> getSnapshot();

        void clear();
    }

    /**
     * Handles times when the queue max size is configured to 0, indicating an unbounded queue
     */
    private static class ArrayListSubmitQueue implements SubmitQueue {

        private final List<Submit> queue = new ArrayList<>();

        @Override
        public int size() {
            return queue.size();
        }

        @Override
        public void add(Submit submit) {
            queue.add(submit);
        }

        @Override
        public Submit getHead() {
            // Not reached, because addEvent handles the unbounded case before the overflow path
            // that calls getHead.
            throw new UnsupportedOperationException("getHead");
        }

        @Override
        public List<Submit> getSnapshot() {
            return new ArrayList<>(queue);
        }

        @Override
        public void clear() {
            queue.clear();
        }
    }

    /**
     * A queue that evicts the oldest item if the queue is full.
     */
    private static class EvictingSubmitQueue implements SubmitQueue {

        private final Queue<Submit> queue;

        public EvictingSubmitQueue(int maxSize) {
            // Guava's EvictingQueue removes its oldest element when an add finds it full.
            this.queue = EvictingQueue.create(maxSize);
        }

        @Override
        public int size() {
            return queue.size();
        }

        @Override
        public void add(Submit submit) {
            queue.add(submit);
        }

        @Override
        public Submit getHead() {
            return queue.poll();
        }

        @Override
        public List<Submit> getSnapshot() {
            return new ArrayList<>(queue);
        }

        @Override
        public void clear() {
            queue.clear();
        }
    }

    /**
     * Monitor on itself serialises run, cancel and completeForward, so a cancel can't interleave
     * with a state change.
     */
    private class EventForwarder implements Runnable {

        private volatile boolean cancelled;

        public void cancel() {
            synchronized (this) {
                cancelled = true;
                forwardState.set(State.IDLE);
            }
        }

        @Override
        public void run() {
            synchronized (this) {
                if (cancelled) {
                    return;
                }

                // Example: a timer fires while IDLE, the state becomes FORWARDING and a flush
                // starts; another fires during the flush, the state becomes FORWARDING_RUN_AFTER
                // and nothing starts; when the first completes, the state returns to FORWARDING
                // and one more flush runs.
                var newState = forwardState.updateAndGet(this::nextRunState);
                if (newState == State.FORWARDING) {
                    executor.execute(this::forwardPendingEvents);
                }
            }
        }

        private State nextRunState(State current) {
            return switch (current) {
                case IDLE -> State.FORWARDING;
                case FORWARDING, FORWARDING_RUN_AFTER -> State.FORWARDING_RUN_AFTER;
            };
        }

        private void forwardPendingEvents() {
            List<Submit> queuedEventsClone;
            synchronized (queueLock) {
                queuedEventsClone = submitQueue.getSnapshot();
                submitQueue.clear();
                // The next max-wait window starts at the snapshot, replacing the Long.MAX_VALUE
                // set by checkForward.
                nextMaxWaitNs = System.nanoTime() + maxWaitNs;
            }

            // An empty snapshot still goes through completeForward so the state can return to
            // IDLE.
            if (queuedEventsClone.isEmpty()) {
                completeForward();
            } else {
                var event = Submit.combine(queuedEventsClone);
                forwardEvents(event, null);
                // The next flush waits until downstream completes the combined future, normally or
                // exceptionally.
                event.future().whenComplete((result, t) -> completeForward());
            }
        }

        private void completeForward() {
            synchronized (this) {
                if (cancelled) {
                    return;
                }

                var nextState = forwardState.updateAndGet(this::completeForwardState);
                if (nextState == State.FORWARDING) {
                    executor.execute(this::forwardPendingEvents);
                }
            }
        }

        private State completeForwardState(State current) {
            return switch (current) {
                case FORWARDING_RUN_AFTER -> State.FORWARDING;
                case FORWARDING -> State.IDLE;
                // Covers IDLE, which a cancel can set while a flush is still in flight.
                default -> current;
            };
        }
    }

}
