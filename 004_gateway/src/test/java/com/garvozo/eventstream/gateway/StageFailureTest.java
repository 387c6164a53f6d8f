/*
 * Tests how handler failures are treated under each failure strategy, using script handlers that
 * record each call through called() and then either raise or return. Streams are built and started
 * through the StageStreams helpers, and events are published one at a time. Each test then checks
 * the result status, the failing stage and how many times each handler ran. One stream also checks
 * that its on error script ran.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.config.BatchConfig;
import com.garvozo.eventstream.config.FilterConfig;
import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.config.HandlerConfig.FailureConfig;
import com.garvozo.eventstream.config.HandlerConfig.RetryPolicy;
import com.garvozo.eventstream.config.OnErrorConfig;
import com.garvozo.eventstream.config.TransformConfig;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.eventstream.gateway.StageStreams.PROJECT;
import static com.garvozo.eventstream.gateway.StageStreams.handler;
import static com.garvozo.eventstream.gateway.StageStreams.publish;
import static com.garvozo.eventstream.gateway.StageStreams.start;
import static com.garvozo.eventstream.gateway.StageStreams.stream;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A failing handler under its failure strategy, and the on error script of the stream.
 */
public class StageFailureTest {

    /**
     * Call counts by name, static so scripts can reach them through called(). The map is never
     * cleared, so each test uses names no other test uses.
     */
    private static final Map<String, AtomicInteger> CALLS = new ConcurrentHashMap<>();

    @TempDir
    Path projects;

    /**
     * Called by the scripts of the streams below.
     */
    public static void called(String what) {
        CALLS.computeIfAbsent(what, k -> new AtomicInteger()).incrementAndGet();
    }

    private static int calls(String what) {
        // A name never called reads as 0, and reading it adds nothing to the map.
        return CALLS.getOrDefault(what, new AtomicInteger()).get();
    }

    /**
     * A script handler that notes each call under the name and fails.
     */
    private static HandlerConfig failing(String name, FailureConfig failure) {
        // The name is put into the script text, and the script raises ValueError after recording
        // the call.
        return handler("ignition.script", """
            {"userCode": "\\tfrom com.garvozo.eventstream.gateway import StageFailureTest\\n\\tStageFailureTest.called('%s')\\n\\traise ValueError('down')"}"""
            .formatted(name), failure);
    }

    private static HandlerConfig counting(String name) {
        return handler("ignition.script", """
            {"userCode": "\\tfrom com.garvozo.eventstream.gateway import StageFailureTest\\n\\tStageFailureTest.called('%s')"}"""
            .formatted(name));
    }

    private static FailureConfig retry(boolean abort) {
        // With the retry count at 2, a handler that always fails runs three times, once plus two
        // retries, as the counts below show. The flag decides whether the event ends as an error
        // or as handled after the retries run out.
        return new FailureConfig(FailureConfig.Type.RETRY, new RetryPolicy(RetryPolicy.Type.FIXED, 2, 10, 1_000, 1, abort));
    }

    @Test
    void retriesAsConfiguredThenRecordsTheFailureAndRunsOnError() throws Exception {
        // The on error script records the failing stage and the values of the events it was given.
        var onError = new OnErrorConfig(true, """
            \tfrom com.garvozo.eventstream.gateway import StageFailureTest
            \tStageFailureTest.called('onError %s %s' % (state['stage'], [e.data['v'] for e in event]))""");
        var retrying = stream(FilterConfig.DISABLED, TransformConfig.DISABLED, BatchConfig.NO_BATCHING, onError,
            failing("retry", retry(true)));
        var retryingNoAbort = stream(failing("retryNoAbort", retry(false)));

        try (var gateway = start(projects, "retry", retrying, "retryNoAbort", retryingNoAbort)) {
            EventResult failed = publish(gateway, "retry", "{\"v\": 7}");
            assertEquals(EventResult.Status.ERROR, failed.status());
            assertEquals("handler-1", failed.stage());
            // One attempt plus two retries.
            assertEquals(3, calls("retry"));
            // The three attempts leave one error in the handler's diagnostics, not three.
            assertEquals(1, gateway.manager().getDiagnostics(PROJECT, "retry").getStageDiagnostics("handler-1").errors().size());
            // Polled rather than asserted, so the check doesn't depend on the on error script
            // having finished when publish returns.
            GatewayTestSupport.await(() -> calls("onError handler-1 [7]") == 1, "the on error script");

            // Without abort, the event still counts as handled after every retry fails.
            assertEquals(EventResult.Status.HANDLED, publish(gateway, "retryNoAbort", "{\"v\": 1}").status());
            assertEquals(3, calls("retryNoAbort"));
        }
    }

    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aFailureAfterASuccessfulRetryGetsItsOwnRetriesAndTheStreamStillStops() throws Exception {
        // The script's state persists between calls, so the handler fails on its first and third
        // calls only. Event 1: call 1 fails and the retry (call 2) succeeds. Event 2: call 3 fails
        // and the retry (call 4) succeeds. Both events end HANDLED, and the next handler runs once
        // for each.
        var failsFirstAndThird = handler("ignition.script", """
            {"userCode": "\\tstate['n'] = state.get('n', 0) + 1\\n\\tif state['n'] in (1, 3):\\n\\t\\traise ValueError('down')"}""",
            retry(true));

        try (var gateway = start(projects, "flaky", stream(failsFirstAndThird, counting("afterFlaky")))) {
            assertEquals(EventResult.Status.HANDLED, publish(gateway, "flaky", "{\"v\": 1}").status());
            assertEquals(EventResult.Status.HANDLED, publish(gateway, "flaky", "{\"v\": 2}").status());
            assertEquals(2, calls("afterFlaky"));

            // Deleting the stream's folder must stop it, and its state then reads null. The
            // separate-thread timeout fails the test if stopping hangs.
            GatewayTestSupport.deleteFolder(GatewayTestSupport.folder(projects, PROJECT, "flaky"));
            GatewayTestSupport.await(() -> gateway.manager().getState(PROJECT, "flaky") == null, "the stream to stop");
        }
    }

    @Test
    void abortStopsTheLaterHandlersAndIgnoreCountsAsHandled() throws Exception {
        // Each stream has a failing handler followed by a counting one, so the second handler
        // shows whether later handlers still ran.
        var aborting = stream(failing("abort", FailureConfig.ABORT), counting("afterAbort"));
        var ignoring = stream(failing("ignore", FailureConfig.IGNORE), counting("afterIgnore"));

        try (var gateway = start(projects, "abort", aborting, "ignore", ignoring)) {
            EventResult aborted = publish(gateway, "abort", "{\"v\": 1}");
            assertEquals(EventResult.Status.ERROR, aborted.status());
            assertEquals("handler-1", aborted.stage());
            // Abort stops the event at handler-1, so the handler after it never runs.
            assertEquals(0, calls("afterAbort"));

            assertEquals(EventResult.Status.HANDLED, publish(gateway, "ignore", "{\"v\": 1}").status());
            assertEquals(1, calls("ignore"));
            // Ignore lets the event go on to the next handler, and the event is reported as
            // handled.
            assertEquals(1, calls("afterIgnore"));
        }
    }
}
