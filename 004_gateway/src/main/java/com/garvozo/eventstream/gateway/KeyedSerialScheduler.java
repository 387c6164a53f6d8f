package com.garvozo.eventstream.gateway;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.annotations.GuardedBy;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Runs Tasks keyed by an object serially, but each key can run on a different thread.
 *
 * @param <Key> The class of the key used to schedule tasks
 */
public class KeyedSerialScheduler<Key> {

    private final LoggerEx logger = LoggerEx.newBuilder().build(getClass());
    private final ExecutorService executor;
    @GuardedBy("tasks")
    private final Multimap<Key, TaskWrapper> tasks = LinkedListMultimap.create();
    @GuardedBy("tasks")
    private boolean shutdown = false;

    public KeyedSerialScheduler(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Schedules a task to run for the given key
     * @param key The key to tie the task to
     * @param task The task to run
     * @return A CompletableFuture that will complete when the task is finished
     */
    public CompletableFuture<Void> schedule(Key key, Task task) {
        synchronized (tasks) {
            // After shutdown, new tasks are rejected with an exception rather than dropped.
            if (shutdown) {
                throw new IllegalStateException("KeyedSerialScheduler has been shutdown.");
            }
            var future = new CompletableFuture<Void>();
            var newTask = new TaskWrapper(key, task, future);
            tasks.put(key, newTask);
            logger.debugf("Scheduled task for %s: %s", key, task.description());
            // Only a key's first task goes straight to the executor. Later ones wait until
            // onTaskComplete dispatches them one at a time.
            if (tasks.get(key).size() == 1) {
                executor.execute(newTask);
            }
            return future;
        }
    }

    /**
     * Shuts down the scheduler, waiting for all scheduled tasks to finish.
     */
    public void shutdown() {
        CompletableFuture<?>[] lastCompletes;
        synchronized (tasks) {
            shutdown = true;
            // A key's tasks finish in order, so its last task's future completing means the key is
            // drained. keys() yields one entry per queued task, so each key seen has at least one
            // element.
            lastCompletes = tasks.keys().stream()
                .map(key -> getLastElement(key).onComplete)
                .toArray(CompletableFuture[]::new);
        }
        // Covers an empty queue: the executor is shut down immediately.
        checkShutdown();
        CompletableFuture.allOf(lastCompletes).join();
    }


    private TaskWrapper getLastElement(Key key) {
        var itr = tasks.get(key).iterator();
        var lastElement = itr.next();
        while (itr.hasNext()) {
            lastElement = itr.next();
        }
        return lastElement;
    }

    /**
     * Throws an exception if not already in the execution queue. For internal use mostly.
     * @throws IllegalStateException If not already in the execution queue
     */
    public void requireInQueue() {
        // The flag is thread-local and true only while a TaskWrapper runs on this thread.
        if (!TaskWrapper.inTask.get()) {
            throw new IllegalStateException("Must be in execution queue to call this method.");
        }
    }

    private void onTaskComplete(Key key, TaskWrapper task) {
        // Runs on the finishing task's thread while its inTask flag is still set.
        requireInQueue();
        synchronized (tasks) {
            tasks.remove(key, task);
            var nextTask = tasks.get(key).stream().findFirst();
            if (nextTask.isPresent()) {
                executor.execute(nextTask.get());
            } else {
                checkShutdown();
            }
        }
    }

    private void checkShutdown() {
        synchronized (tasks) {
            if (!shutdown) return;
            // True when no key has queued tasks.
            var noMoreTasks = tasks.keys().stream().allMatch(key -> tasks.get(key).isEmpty());
            if (noMoreTasks) {
                executor.shutdown();
            }
        }
    }


    public interface Task extends Runnable {
        String description();
    }

    private class TaskWrapper implements Runnable {
        private static final ThreadLocal<Boolean> inTask = ThreadLocal.withInitial(() -> false);
        private final Key key;
        private final Task task;
        private final CompletableFuture<Void> onComplete;

        private TaskWrapper(Key key, Task task, CompletableFuture<Void> onComplete) {
            this.key = key;
            this.task = task;
            this.onComplete = onComplete;
        }

        @Override
        public void run() {
            var startTime = System.currentTimeMillis();
            try {
                inTask.set(true);
                logger.debugf("Executing task for %s: %s", key, task.description());
                task.run();
            } finally {
                var duration = System.currentTimeMillis() - startTime;
                logger.debugf("Task completed in %sms for %s: %s", duration, key, task.description());
                // Must run before inTask.remove(), since onTaskComplete calls requireInQueue. The
                // future completes only after the key's next task has been dispatched.
                onTaskComplete(key, this);
                inTask.remove();
                onComplete.complete(null);
            }
        }
    }
}
