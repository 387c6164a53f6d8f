/*
 * Checks KeyedSerialScheduler. Tasks with the same key run one after another in submission order,
 * while tasks on other keys proceed. requireInQueue passes inside a running task but throws
 * outside one, and schedule throws once the scheduler is shut down.
 */
package com.garvozo.eventstream.gateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KeyedSerialSchedulerTest {

    /**
     * Wraps a name and a Runnable as a Task.
     */
    private static KeyedSerialScheduler.Task task(String name, Runnable body) {
        return new KeyedSerialScheduler.Task() {
            @Override
            public String description() {
                return name;
            }

            @Override
            public void run() {
                body.run();
            }
        };
    }

    @Test
    void tasksOfOneKeyRunInOrderWhileOtherKeysGoOn() throws Exception {
        var scheduler = new KeyedSerialScheduler<String>(Executors.newCachedThreadPool());
        var order = Collections.synchronizedList(new ArrayList<String>());
        var release = new CountDownLatch(1);

        // The first "a" task blocks on the latch, so the second "a" task cannot start until
        // release.
        var first = scheduler.schedule("a", task("created", () -> {
            await(release);
            order.add("created");
        }));
        var second = scheduler.schedule("a", task("deleted", () -> {
            // Inside a scheduled task, requireInQueue must not throw.
            scheduler.requireInQueue();
            order.add("deleted");
        }));
        // Another key is not held up by the blocked one.
        scheduler.schedule("b", task("other", () -> order.add("other"))).get(5, TimeUnit.SECONDS);
        release.countDown();
        CompletableFuture.allOf(first, second).get(5, TimeUnit.SECONDS);

        // "other" finished while key "a" was blocked, and "a" kept its submission order.
        assertEquals(List.of("other", "created", "deleted"), order);
        // Called from the test thread, outside any task, it throws.
        assertThrows(IllegalStateException.class, scheduler::requireInQueue);

        scheduler.shutdown();
        assertThrows(IllegalStateException.class, () -> scheduler.schedule("a", task("late", () -> { })));
        assertTrue(first.isDone());
    }

    private static void await(CountDownLatch latch) {
        try {
            // The wait gives up after 5 seconds, and the boolean result is ignored.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }
}
