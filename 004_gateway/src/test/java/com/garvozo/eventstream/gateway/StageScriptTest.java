/*
 * Checks the filter and transform scripts of a live stream end to end. Each test builds a stream
 * config with StageStreams, starts a gateway on a temporary folder and publishes JSON events. It
 * then checks each event's result status and the stage that decided it, the value the tag handler
 * wrote, and the per-stage diagnostics. Events are published one after another to the same stream,
 * so the diagnostic counts add up across the whole test.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.config.BatchConfig;
import com.garvozo.eventstream.config.FilterConfig;
import com.garvozo.eventstream.config.OnErrorConfig;
import com.garvozo.eventstream.config.TransformConfig;
import com.garvozo.eventstream.stage.StageError;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.eventstream.gateway.StageStreams.PROJECT;
import static com.garvozo.eventstream.gateway.StageStreams.handler;
import static com.garvozo.eventstream.gateway.StageStreams.publish;
import static com.garvozo.eventstream.gateway.StageStreams.start;
import static com.garvozo.eventstream.gateway.StageStreams.stream;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The filter and transform scripts of a running stream.
 */
class StageScriptTest {

    /**
     * JUnit gives each test a new empty folder; start writes the stream files into it and the
     * gateway runs from it.
     */
    @TempDir
    Path projects;

    /**
     * Puts the path and expression into the JSON as they are, so neither may hold a double quote
     * or backslash or the handler config will not parse.
     */
    private static String tagHandler(String path, String valueExpression) {
        return """
            {"tagPath": {"type": "STATIC", "data": "%s"}, "value": {"type": "EXPRESSION", "data": "%s"}}"""
            .formatted(path, valueExpression);
    }

    @Test
    void filterPassesTrueEventsAndHandlersGetTheTransformsValue() throws Exception {
        // The filter passes an event only when v > 2, and the transform replaces the data with
        // {'v2': v * 10}. The handler then writes v2 to the tag.
        var config = stream(
            new FilterConfig(true, "\treturn event.data['v'] > 2"),
            new TransformConfig(true, "\treturn {'v2': event.data['v'] * 10}"),
            BatchConfig.NO_BATCHING, OnErrorConfig.DISABLED,
            handler("ignition.tag", tagHandler("[default]Out/Pipe", "{event.data.v2}")));

        try (var gateway = start(projects, "pipe", config)) {
            // v = 1 fails the filter, so the event stops there as DROPPED with stage "filter".
            EventResult dropped = publish(gateway, "pipe", "{\"v\": 1}");
            assertEquals(EventResult.Status.DROPPED, dropped.status());
            assertEquals("filter", dropped.stage());

            // v = 5 passes, the transform gives v2 = 50, and the handler writes 50.
            assertEquals(EventResult.Status.HANDLED, publish(gateway, "pipe", "{\"v\": 5}").status());
            // The tag manager's read text starts with the value followed by its quality.
            assertTrue(gateway.host.getTagManager().read("[default]Out/Pipe").startsWith("50 [Good]"));

            var diagnostics = gateway.manager().getDiagnostics(PROJECT, "pipe");
            // The filter received both events, but only v = 5 reached transform and batch. The
            // batch stage counts events even with NO_BATCHING.
            assertEquals(2, diagnostics.getStageDiagnostics("filter").metrics().get("received.count").longValue());
            assertEquals(1, diagnostics.getStageDiagnostics("transform").metrics().get("received.count").longValue());
            assertEquals(1, diagnostics.getStageDiagnostics("batch").metrics().get("received.count").longValue());
        }
    }

    @Test
    void scriptErrorsAreRecordedOnTheirStageAndTheStreamGoesOn() throws Exception {
        // The filter raises for v = 0, returns the string 'yes' rather than a boolean for v = 1,
        // and True otherwise. The transform raises for v = 2.
        var config = stream(
            new FilterConfig(true, """
                \tif event.data['v'] == 0:
                \t\traise ValueError('filter boom')
                \treturn 'yes' if event.data['v'] == 1 else True"""),
            new TransformConfig(true, """
                \tif event.data['v'] == 2:
                \t\traise ValueError('transform boom')
                \treturn event.data"""),
            BatchConfig.NO_BATCHING, OnErrorConfig.DISABLED,
            handler("ignition.tag", tagHandler("[default]Out/Raise", "{event.data.v}")));

        try (var gateway = start(projects, "raise", config)) {
            EventResult raised = publish(gateway, "raise", "{\"v\": 0}");
            assertEquals(EventResult.Status.ERROR, raised.status());
            assertEquals("filter", raised.stage());
            // The error message is also the assertion's failure text, so a mismatch shows what was
            // actually reported.
            assertTrue(raised.errorMessage().contains("ValueError: filter boom"), raised.errorMessage());

            EventResult notBoolean = publish(gateway, "raise", "{\"v\": 1}");
            assertEquals("filter", notBoolean.stage());
            // A non-boolean filter result counts as an error on the filter stage, with a message
            // naming PyBoolean.
            assertTrue(notBoolean.errorMessage().contains("Expected PyBoolean"), notBoolean.errorMessage());

            EventResult transformRaised = publish(gateway, "raise", "{\"v\": 2}");
            assertEquals(EventResult.Status.ERROR, transformRaised.status());
            assertEquals("transform", transformRaised.stage());

            // v = 3 passes both scripts after three failed events, which shows the stream keeps
            // running.
            assertEquals(EventResult.Status.HANDLED, publish(gateway, "raise", "{\"v\": 3}").status());
            assertTrue(gateway.host.getTagManager().read("[default]Out/Raise").startsWith("3 [Good]"));

            var diagnostics = gateway.manager().getDiagnostics(PROJECT, "raise");
            // Two filter errors come from v = 0 and v = 1, and one transform error from v = 2.
            assertEquals(2, diagnostics.getStageDiagnostics("filter").errors().size());
            List<StageError> transformErrors = diagnostics.getStageDiagnostics("transform").errors();
            assertEquals(1, transformErrors.size());
            assertTrue(transformErrors.getFirst().message().contains("transform boom"));
        }
    }
}
