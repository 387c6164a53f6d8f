/*
 * Exercises the designer's RPC interface against one gateway shared by every test in the class.
 * Before any test runs, a single stream, demo/Events, is written to a temporary projects folder,
 * and the gateway is started and awaited until that stream runs. Each test then calls through the
 * proxy taken from the host, covering registry listings, stream descriptions, state, diagnostics,
 * expression checks and test runs of other configs under the running stream's path.
 * runsThroughEachTestSource expects that nothing has been published to demo/Events when it starts.
 * That holds because no other test here publishes.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventStreamDescription;
import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.EventStreamRunConfig;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.SourceDescriptor;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.FilterConfig;
import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.config.SourceConfig;
import com.garvozo.eventstream.config.TransformConfig;
import com.garvozo.eventstream.config.handler.LoggerHandlerConfig;
import com.garvozo.eventstream.config.source.SuppliedSourceConfig;
import com.garvozo.eventstream.gateway.encoding.StringEncoder;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.eventstream.stage.StageState;
import com.garvozo.ignition.common.expressions.ExpressionValue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The designer's calls, made through the host's RPC proxy so that arguments and results cross as
 * the JSON of EventStreamRpc.SERIALIZER.
 */
class RpcDesignerCallsTest {

    /**
     * Because the field is static, JUnit gives one directory for the whole class, matching the
     * static gateway that reads its projects from it.
     */
    @TempDir
    static Path projects;
    /**
     * Set once in start and closed in stop, so every test sees the same running stream.
     */
    static GatewayTestSupport gateway;
    static EventStreamRpc rpc;

    /**
     * A stream of strings with the given source and filter, logging each event.
     */
    static EventStreamConfig stream(SourceConfig source, String filter) {
        // The defaults for the source type supply the batch, transform and on error parts. Only
        // the source, encoders, handler and filter are chosen here.
        var defaults = EventStreamConfig.createDefault(source.type());
        // The logger handler's settings are a static logger name, INFO level and an expression
        // that prefixes 'Got ' to the event data. They are turned to JSON because HandlerConfig
        // takes its settings in that form.
        var logger = new LoggerHandlerConfig(ExpressionValue.staticField("Events"), LoggerHandlerConfig.LogLevel.INFO,
            ExpressionValue.expressionField("'Got ' + {event.data}")).toJson();
        // The source and transform encoders are both the string encoder with null settings. The
        // single logger handler aborts on failure, and the filter is enabled with the given script
        // body.
        return new EventStreamConfig(true, source, StringEncoder.createConfig(null),
            List.of(new HandlerConfig(true, "ignition.logger", logger, HandlerConfig.FailureConfig.ABORT)),
            defaults.batch(), new FilterConfig(true, filter), defaults.transform(), StringEncoder.createConfig(null),
            defaults.onError());
    }

    @BeforeAll
    static void start() throws Exception {
        // The running stream transforms its events, so that a replay of its source's last event can
        // be told from a replay of its transformed one.
        var events = stream(new SourceConfig("ignition.gatewayEvent", null), "\treturn True");
        // Copies every part of the base stream except the transform, which is enabled to append
        // '!' to each event's data. The file is written before the gateway is constructed, and the
        // gateway then reaches RUNNING for it with no further writes.
        GatewayTestSupport.writeStream(projects, "demo", "Events", new EventStreamConfig(true, events.source(), events.sourceEncoder(),
            events.handlers(), events.batch(), events.filter(), new TransformConfig(true, "\treturn event.data + '!'"),
            events.transformEncoder(), events.onError()));
        gateway = new GatewayTestSupport(projects);
        gateway.awaitState("demo", "Events", EventStreamState.RUNNING);
        // Every call below goes through this proxy rather than the manager. The exception is the
        // publish in runsThroughEachTestSource, which sets up the last event.
        rpc = gateway.host.getRpcImplementation().proxy(EventStreamRpc.class);
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
    }

    /**
     * Reads one named metric of one stage as a long, and assumes both the stage and the metric
     * exist in the diagnostics.
     */
    private static long metric(EventStreamDiagnostics diagnostics, String stage, String metric) {
        return diagnostics.getStageDiagnostics(stage).metrics().get(metric).longValue();
    }

    @Test
    void describesTheRegistriesAndStreams() {
        // containsAll lets other registered source types exist without failing the test.
        assertTrue(rpc.getSourceDescriptors().stream().map(SourceDescriptor::typeId).toList()
            .containsAll(List.of("ignition.gatewayEvent", "ignition.supplied", "ignition.lastEvent")));
        assertTrue(rpc.getHandlerDescriptors().stream().map(HandlerDescriptor::typeId).toList().contains("ignition.logger"));
        // The string encoder's descriptor is found by its type, and orElseThrow fails the test if
        // it is not listed. Its default encoding property is expected to be UTF-8.
        var string = rpc.getEventStreamEncoders().stream().filter(d -> d.type().equals("ignition.string")).findFirst().orElseThrow();
        assertEquals("UTF-8", string.properties().get("encoding").getAsString());

        // The project has exactly one stream: enabled, running and fed by the gateway event
        // source.
        assertEquals(List.of(new EventStreamDescription("demo", "Events", true, EventStreamState.RUNNING, "ignition.gatewayEvent")),
            rpc.listEventStreams("demo"));
        assertEquals(EventStreamState.RUNNING, rpc.getState("demo", "Events"));
        var diagnostics = rpc.getDiagnostics("demo", "Events");
        assertEquals("RUNNING", diagnostics.state());
        assertEquals(StageState.GOOD, diagnostics.getStageDiagnostics("source").state());
        assertEquals("ignition.logger", diagnostics.getStageDiagnostics("handler-1").typeId());
        // An unknown stream path gives null for diagnostics and for state rather than an
        // exception, after crossing the JSON round trip.
        assertNull(rpc.getDiagnostics("demo", "Nope"));
        assertNull(rpc.getState("demo", "Nope"));
    }

    @Test
    void validatesExpressions() throws Exception {
        // The check accepts an expression that refers to event data and rejects the incomplete "1
        // +".
        assertTrue(rpc.validateExpression(ExpressionValue.expressionField("{event.data} + 1")));
        assertFalse(rpc.validateExpression(ExpressionValue.expressionField("1 +")));
    }

    @Test
    void runsThroughEachTestSource() throws Exception {
        // One run config is reused for each test run below.
        var run = new EventStreamRunConfig(true, Set.of());

        // The filter accepts only the exact text 'hello'. Once an event is published, a replay
        // that passes it shows the source gave back the untransformed event, not 'hello!'.
        var lastEvent = stream(new SourceConfig("ignition.lastEvent", null), "\treturn event.data == 'hello'");
        var nothingYet = rpc.runEventStream("demo", "Events", lastEvent, run);
        // Before any publish, the last event source reports this error and nothing reaches the
        // filter.
        assertEquals("No events have been emitted yet.", nothingYet.getStageDiagnostics("source").errors().getFirst().message());
        assertEquals(0, metric(nothingYet, "filter", "received.count"));

        // Waiting on the future makes sure the event has gone through the running stream before
        // the replay asks for it.
        gateway.manager().publishEvent("demo", "Events", "hello", true, null).get();
        var replayed = rpc.runEventStream("demo", "Events", lastEvent, run);
        // A test run ends in STOPPED once its source's events are through.
        assertEquals("STOPPED", replayed.state());
        assertEquals(List.of(), replayed.getStageDiagnostics("source").errors());
        assertEquals(1, metric(replayed, "filter", "forwarded.count"));

        // The supplied source carries the text {"a": 1} with string encoding. The filter compares
        // against that exact text, so it passes only if the data arrives as that string.
        var supplied = stream(new SourceConfig("ignition.supplied",
            new SuppliedSourceConfig("{\"a\": 1}", SuppliedSourceConfig.Encoding.STRING).toJson()), "\treturn event.data == '{\"a\": 1}'");
        var given = rpc.runEventStream("demo", "Events", supplied, run);
        assertEquals("ignition.supplied", given.getStageDiagnostics("source").typeId());
        assertEquals(1, metric(given, "source", "received.count"));
        assertEquals(1, metric(given, "filter", "forwarded.count"));
        // Besides the metrics, the run must leave no errors in any stage.
        assertEquals(List.of(), given.mostRecentErrors(10));
    }
}
