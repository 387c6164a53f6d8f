// Stand-in for the host platform's ExecutionQueue: runs submitted tasks one after another, in
// submission order, on the given executor.
package com.garvozo.ignition.common.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionQueue {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionQueue.class);

    private final Executor executor;
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    /**
     * True while a drain of the queue is scheduled or running.
     */
    private boolean draining;

    public ExecutionQueue(Executor executor) {
        this.executor = executor;
    }

    /**
     * Queues the task behind those already submitted. When the executor refuses work (for example
     * once shut down), the queue is run on the calling thread instead.
     */
    public void submitOrRun(Runnable task) {
        synchronized (this) {
            tasks.add(task);
            if (draining) {
                return;
            }
            draining = true;
        }
        try {
            executor.execute(this::drain);
        } catch (RejectedExecutionException ex) {
            drain();
        }
    }

    /**
     * The number of tasks waiting to run.
     */
    public synchronized int getSize() {
        return tasks.size();
    }

    private void drain() {
        while (true) {
            Runnable task;
            synchronized (this) {
                task = tasks.poll();
                if (task == null) {
                    draining = false;
                    return;
                }
            }
            try {
                task.run();
            } catch (RuntimeException ex) {
                LOGGER.error("Queued task failed", ex);
            }
        }
    }
}
