/*
 * Tests the batch stage by starting a stream named batch whose script handler adds the values from
 * each call to the static BATCHES queue. The tests then time when and how those batches arrive.
 * Filter, transform and on error are disabled, so only the batch settings shape what the handler
 * sees. startStream clears the queue, starts the gateway, runs the test body and closes the
 * gateway.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.config.BatchConfig;
import com.garvozo.eventstream.config.FilterConfig;
import com.garvozo.eventstream.config.OnErrorConfig;
import com.garvozo.eventstream.config.TransformConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.eventstream.gateway.StageStreams.PROJECT;
import static com.garvozo.eventstream.gateway.StageStreams.handler;
import static com.garvozo.eventstream.gateway.StageStreams.start;
import static com.garvozo.eventstream.gateway.StageStreams.stream;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The buffer stage: events reach the handlers (here a script handler) in batches.
 */
public class StageBatchTest {

    /**
     * What the script handler of each stream received, one list of event values per call.
     */
    public static final BlockingQueue<List<?>> BATCHES = new LinkedBlockingQueue<>();

    @TempDir
    Path projects;

    /**
     * The gateway is open only while the body runs and is closed even if the body throws.
     */
    private static void startStream(Path projects, BatchConfig batch, ThrowingConsumer<GatewayTestSupport> body) throws Exception {
        // The handler's script imports this class and adds one list per call, holding each event's
        // v value in batch order.
        var script = handler("ignition.script", """
            {"userCode": "\\tfrom com.garvozo.eventstream.gateway import StageBatchTest\\n\\tStageBatchTest.BATCHES.add([e.data['v'] for e in events])"}""");
        // The queue is static and shared by the tests, so leftovers from an earlier test are
        // removed first.
        BATCHES.clear();
        try (var gateway = start(projects, "batch",
            stream(FilterConfig.DISABLED, TransformConfig.DISABLED, batch, OnErrorConfig.DISABLED, script))) {
            body.accept(gateway);
        }
    }

    /**
     * Sends without waiting for the handlers, in order.
     */
    private static void send(GatewayTestSupport gateway, int... values) throws Exception {
        for (int v : values) {
            // Acknowledge is off, and only the publish itself is awaited, for up to 5 seconds
            // each.
            gateway.manager().publishEvent(PROJECT, "batch", "{\"v\": %d}".formatted(v), false, null).get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void batchHoldsAtMostItsSizeUntilTheDebounceTime() throws Exception {
        // Here the debounce is 300 ms, the maximum wait 10 s, and the size 3, dropping the oldest
        // on overflow. Sending 0 to 4 drops 0 and 1, leaving [2, 3, 4]. That batch is handed on
        // only after the stream goes quiet, checked at 250 ms or more to allow for timing slack.
        startStream(projects, new BatchConfig(300, 10_000, 3, BatchConfig.Overflow.DROP_OLDEST), gateway -> {
            send(gateway, 0, 1, 2, 3, 4);
            long sent = System.nanoTime();
            assertEquals(List.of(2, 3, 4), BATCHES.poll(5, TimeUnit.SECONDS));
            assertTrue(System.nanoTime() - sent >= TimeUnit.MILLISECONDS.toNanos(250), "handed on before the debounce time");

            // The earlier batch emptied the buffer, so a single later event arrives as a batch of
            // its own.
            send(gateway, 5);
            assertEquals(List.of(5), BATCHES.poll(5, TimeUnit.SECONDS));
        });
    }

    @Test
    void maxWaitHandsOnABatchBeforeTheQuietTime() throws Exception {
        // Here the debounce is 5 s, the maximum wait 300 ms, and the size 0. Both events arrive in
        // one batch well before the 5 s quiet time would end, checked as under 4 s.
        startStream(projects, new BatchConfig(5_000, 300, 0, BatchConfig.Overflow.DROP_OLDEST), gateway -> {
            long start = System.nanoTime();
            send(gateway, 1, 2);
            assertEquals(List.of(1, 2), BATCHES.poll(4, TimeUnit.SECONDS));
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(4), "waited for the debounce time");
        });
    }

    @FunctionalInterface
    private interface ThrowingConsumer<T> {
        void accept(T value) throws Exception;
    }
}
