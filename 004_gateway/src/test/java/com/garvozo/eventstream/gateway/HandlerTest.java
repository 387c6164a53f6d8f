/*
 * Each test starts a gateway with one or two streams through StageStreams.start, publishes a JSON
 * event, and checks both the EventResult and the handler's visible effect. The effects checked are
 * log output on System.err, tag values, an event forwarded to another stream, and a Python message
 * handler's entries in MESSAGES. The logger, tag, gatewayEvent, gatewayMessage and no-op handlers
 * are covered.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventResult;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.eventstream.gateway.StageStreams.handler;
import static com.garvozo.eventstream.gateway.StageStreams.publish;
import static com.garvozo.eventstream.gateway.StageStreams.start;
import static com.garvozo.eventstream.gateway.StageStreams.stream;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The handlers of a running stream (the script handler is the one of StageBatchTest and
 * StageFailureTest, the HTTP handler has HandlerHttpTest).
 */
public class HandlerTest {

    /**
     * The payloads the project's gateway message handler received.
     */
    public static final List<Object> MESSAGES = new CopyOnWriteArrayList<>();

    @TempDir
    Path projects;

    @Test
    void loggerLogsTheMessageAtItsLevel() throws Exception {
        var logger = handler("ignition.logger", """
            {"name": {"type": "EXPRESSION", "data": "'Line' + {event.data.line}"}, "logLevel": "WARN",
             "message": {"type": "EXPRESSION", "data": "'speed ' + {event.data.v} * 2"}}""");
        // System.err is swapped only after startup, so startup output is not captured; the finally
        // block restores it even when the test fails.
        PrintStream err = System.err;
        var captured = new ByteArrayOutputStream();
        try (var gateway = start(projects, "logger", stream(logger))) {
            System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
            assertEquals(EventResult.Status.HANDLED, publish(gateway, "logger", "{\"line\": 4, \"v\": 6}").status());
        } finally {
            System.setErr(err);
        }
        // The check runs after the gateway is closed, and the captured text is the failure message
        // for diagnosis.
        assertTrue(captured.toString(StandardCharsets.UTF_8).contains("WARN Line4 - speed 12"), captured.toString(StandardCharsets.UTF_8));
    }

    @Test
    void tagHandlerWritesTheValueAndFailsOnABadPath() throws Exception {
        var tag = handler("ignition.tag", """
            {"tagPath": {"type": "EXPRESSION", "data": "'[default]Out/' + {event.data.name}"},
             "value": {"type": "EXPRESSION", "data": "{event.data.v}"}}""");
        try (var gateway = start(projects, "tag", stream(tag))) {
            assertEquals(EventResult.Status.HANDLED, publish(gateway, "tag", "{\"name\": \"Speed\", \"v\": 12.5}").status());
            // A tag read returns the value followed by its quality, e.g. "12.5 [Good]".
            assertTrue(gateway.host.getTagManager().read("[default]Out/Speed").startsWith("12.5 [Good]"));

            // The name "A//B" builds a path with an empty component; the handler reports an ERROR
            // result carrying the path instead of throwing.
            EventResult badPath = publish(gateway, "tag", "{\"name\": \"A//B\", \"v\": 1}");
            assertEquals(EventResult.Status.ERROR, badPath.status());
            assertEquals("Empty path component in '[default]Out/A//B'", badPath.errorMessage());
        }
    }

    @Test
    void gatewayEventHandlerSendsEachEventToAnotherStream() throws Exception {
        // With to "to" and v 41, the event is sent to demo/to with the payload {"v": 42}.
        var forward = handler("ignition.gatewayEvent", """
            {"project": {"type": "STATIC", "data": "demo"}, "path": {"type": "EXPRESSION", "data": "{event.data.to}"},
             "payload": {"type": "EXPRESSION", "data": "'{\\"v\\": ' + ({event.data.v} + 1) + '}'"}, "acknowledge": true}""");
        var tag = handler("ignition.tag", """
            {"tagPath": {"type": "STATIC", "data": "[default]Out/Forwarded"}, "value": {"type": "EXPRESSION", "data": "{event.data.v}"}}""");
        // Two streams, "from" and "to", are started together in the same project.
        try (var gateway = start(projects, "from", stream(forward), "to", stream(tag))) {
            assertEquals(EventResult.Status.HANDLED, publish(gateway, "from", "{\"to\": \"to\", \"v\": 41}").status());
            // The forwarded event is written by the "to" stream, separately from the publish call,
            // so the tag is polled.
            GatewayTestSupport.await(() -> gateway.host.getTagManager().read("[default]Out/Forwarded").startsWith("42 [Good]"),
                "the forwarded event to be written");
        }
    }

    @Test
    void gatewayMessageHandlerRunsTheProjectsMessageHandler() throws Exception {
        // A project message handler named "received" imports this test class and adds payload['v']
        // to MESSAGES, so the script's effect is visible to the JVM.
        GatewayTestSupport.writeText(projects.resolve("demo/message-handlers/received.py"), """
            from com.garvozo.eventstream.gateway import HandlerTest
            def handleMessage(payload):
                HandlerTest.MESSAGES.add(payload['v'])
            """);
        var message = handler("ignition.gatewayMessage", """
            {"project": {"type": "EXPRESSION", "data": "{event.data.project}"}, "messageHandler": {"type": "STATIC", "data": "received"},
             "payload": {"type": "EXPRESSION", "data": "'{\\"v\\": ' + {event.data.v} + '}'"},
             "properties": [{"key": "k", "value": {"type": "STATIC", "data": "x"}}]}""");
        // MESSAGES is static, so it is cleared before the gateway starts.
        MESSAGES.clear();
        try (var gateway = start(projects, "message", stream(message))) {
            assertEquals(EventResult.Status.HANDLED, publish(gateway, "message", "{\"project\": \"demo\", \"v\": 9}").status());
            // The payload built from v 9 reaches the script as the number 9.
            assertEquals(List.of(9), MESSAGES);

            // A blank project name fails the event before any handler runs, so MESSAGES still
            // holds only 9.
            EventResult blank = publish(gateway, "message", "{\"project\": \" \", \"v\": 10}");
            assertEquals(EventResult.Status.ERROR, blank.status());
            assertEquals("Project was null or blank.", blank.errorMessage());
            assertEquals(List.of(9), MESSAGES);
        }
    }

    @Test
    void noOpHandlerHandlesEveryEvent() throws Exception {
        try (var gateway = start(projects, "noop", stream(handler("ignition.no-op", "{}")))) {
            EventResult result = publish(gateway, "noop", "{\"v\": 1}");
            assertEquals(EventResult.Status.HANDLED, result.status());
            // A stream's only handler is reported as stage "handler-1".
            assertEquals("handler-1", result.stage());
        }
    }
}
