/*
 * Tests how handler fields are evaluated against an event on a running gateway. A started
 * expression factory, taken from the gateway manager's factory, turns an ExpressionValue into an
 * EventStreamExpression, and that expression is evaluated against an EventPayload. The tests cover
 * references into event data for both JSON and Python payloads, static and expression fields, tag
 * reads and parse errors. They also check that a running stream's fields keep evaluating after
 * another stream is removed. Each test opens its own GatewayTestSupport on the temp folder and
 * closes it with try-with-resources.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpression;
import com.garvozo.eventstream.gateway.expression.GatewayEventStreamExpressionFactory;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.gson.JsonParser;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.eventstream.gateway.StageStreams.PROJECT;
import static com.garvozo.eventstream.gateway.StageStreams.handler;
import static com.garvozo.eventstream.gateway.StageStreams.publish;
import static com.garvozo.eventstream.gateway.StageStreams.start;
import static com.garvozo.eventstream.gateway.StageStreams.stream;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Handler fields as the gateway evaluates them against an event.
 */
class ExpressionTest {

    /**
     * speeds holds two numbers and a string, so indexes 0 and 1 add numerically while index 2
     * concatenates; "off" is an explicit null, used to check the quality of a null reference.
     */
    private static final String JSON = "{\"line\": {\"speeds\": [3, 4.5, \"stop\"], \"name\": \"L1\"}, \"off\": null}";

    /**
     * JUnit creates a fresh directory for each test, and it serves as the gateway's projects
     * folder.
     */
    @TempDir
    Path projects;

    /**
     * A started factory of the kind each stream gets, on the gateway's context.
     */
    private static GatewayEventStreamExpressionFactory factory(GatewayTestSupport gateway) {
        // The cast requires the manager's factory to be the gateway implementation; startup runs
        // before returning so that create can be called on the result.
        var factory = ((GatewayEventStreamExpressionFactory) gateway.manager().getExpressionFactory()).newFactory();
        factory.startup();
        return factory;
    }

    private static Object value(GatewayEventStreamExpressionFactory factory, ExpressionValue field, EventPayload event) throws Exception {
        // The field name "value" is what create reports in its error text, as the "url" parse
        // error below shows.
        EventStreamExpression expression = factory.create(field, "value");
        // Typing as Object returns the evaluated value unconverted, so numbers stay numbers, e.g.
        // 3 for {event.data.v} + 1 with v = 2.
        return expression.evaluateTyped(event, Object.class);
    }

    @Test
    void referencesReadJsonPythonAndMetadata() throws Exception {
        try (var gateway = new GatewayTestSupport(projects)) {
            var factory = factory(gateway);
            // The same JSON is built twice: here as a Gson tree, and next converted to Python
            // objects with a "site" metadata entry, so each reference is checked on both payload
            // forms.
            var json = EventPayload.from(JsonParser.parseString(JSON));
            var python = EventPayload.builder(TypeUtilities.gsonToPy(JsonParser.parseString(JSON)))
                .withMetadata(metadata -> metadata.add("site", "north"))
                .build();

            for (var event : new EventPayload[]{json, python}) {
                // 3 + 4.5 gives the double 7.5.
                assertEquals(7.5, value(factory, ExpressionValue.expressionField("{event.data.line.speeds[0]} + {event.data.line.speeds[1]}"), event));
                // speeds[2] is the string "stop", so + concatenates: "stop" + " " + "L1".
                assertEquals("stop L1", value(factory, ExpressionValue.expressionField("{event.data.line.speeds[2]} + ' ' + {event.data.line.name}"), event));
                // A key that is absent does not throw on evaluate; it yields a value whose quality
                // is not good.
                var missing = factory.create(ExpressionValue.expressionField("{event.data.line.rate}"), "value");
                assertFalse(missing.evaluate(event).getQuality().isGood());
                // Asking for that bad-quality value as a String throws IllegalArgumentException
                // instead of returning null.
                assertThrows(IllegalArgumentException.class, () -> missing.evaluateTyped(event, String.class));
                // An explicit JSON null also gives a quality that is not good.
                assertFalse(factory.create(ExpressionValue.expressionField("{event.data.off}"), "value").evaluate(event).getQuality().isGood());
            }
            // Only the Python payload carries metadata, so this reference is checked once, outside
            // the loop.
            assertEquals("north", value(factory, ExpressionValue.expressionField("{event.metadata.site}"), python));
            // A reference to an event root other than data or metadata evaluates to bad quality.
            assertFalse(factory.create(ExpressionValue.expressionField("{event.other}"), "value").evaluate(json).getQuality().isGood());
        }
    }

    @Test
    void staticFieldsAreLiteralAndExpressionsEvaluate() throws Exception {
        try (var gateway = new GatewayTestSupport(projects)) {
            var factory = factory(gateway);
            var event = EventPayload.from(JsonParser.parseString("{\"v\": 2}"));
            gateway.host.getTagManager().write("[default]Line/Speed", "12");

            // A static field returns its text unchanged, braces included, instead of evaluating
            // it.
            assertEquals("{event.data.v} + 1", value(factory, ExpressionValue.staticField("{event.data.v} + 1"), event));
            assertEquals(3, value(factory, ExpressionValue.expressionField("{event.data.v} + 1"), event));
            // With v = 2, the condition 2 >= 2 && !(2 == 5) is true, so the field yields 'fast'.
            assertEquals("fast", value(factory, ExpressionValue.expressionField(
                "{event.data.v} >= 2 && !({event.data.v} == 5) ? 'fast' : 'slow'"), event));
            assertEquals(24, value(factory, ExpressionValue.expressionField("tag('[default]Line/Speed') * {event.data.v}"), event));
            // A blank expression evaluates to the empty string, not to an error.
            assertEquals("", value(factory, ExpressionValue.expressionField(" "), event));

            // The parse error is thrown by create, not by evaluate, and its message names the
            // field passed in.
            var parseError = assertThrows(ExpressionException.class,
                () -> factory.create(ExpressionValue.expressionField("{event.data.v} +"), "url"));
            assertEquals("Unable to parse 'url' field.", parseError.getMessage());
        }
    }

    @Test
    void aStreamsFieldsFollowItsOwnEventsAfterAnotherStreamStops() throws Exception {
        // The tag handler writes each event's v to [default]Out/A; the tagPath field is static and
        // the value field is an expression.
        var tag = handler("ignition.tag", """
            {"tagPath": {"type": "STATIC", "data": "[default]Out/A"}, "value": {"type": "EXPRESSION", "data": "{event.data.v}"}}""");
        // The gateway starts with only the "other" stream; stream "a" is written afterwards, so it
        // is picked up while the gateway is running.
        try (var gateway = start(projects, "other", stream(handler("ignition.no-op", "{}")))) {
            GatewayTestSupport.writeStream(projects, PROJECT, "a", stream(tag));
            gateway.awaitState(PROJECT, "a", EventStreamState.RUNNING);
            assertEquals(EventResult.Status.HANDLED, publish(gateway, "a", "{\"v\": 1}").status());

            // Deleting the folder stops the stream, and getState then returns null for it.
            GatewayTestSupport.deleteFolder(GatewayTestSupport.folder(projects, PROJECT, "other"));
            GatewayTestSupport.await(() -> gateway.manager().getState(PROJECT, "other") == null, "the other stream to stop");

            assertEquals(EventResult.Status.HANDLED, publish(gateway, "a", "{\"v\": 2}").status());
            // After the other stream has gone, stream "a" still evaluates its own event, so the
            // second write of v = 2 is what the tag holds.
            assertTrue(gateway.host.getTagManager().read("[default]Out/A").startsWith("2 [Good]"));
        }
    }
}
