/*
 * Runs each gateway encoder end to end, and then calls some encoders directly. The start helper
 * writes the stream configs into the temporary project directory through GatewayTestSupport and
 * waits for each stream to run. For gateway-event streams the test publishes a message with
 * acknowledgement and reads what the capture handler got. For supplied-source streams the payload
 * comes from the config, so the test only waits for it. The second test checks that input an
 * encoder cannot take fails at stage "encoder-1" with a set message and reaches no handler. The
 * last test checks how single values convert.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.SourceConfig;
import com.garvozo.eventstream.config.source.SuppliedSourceConfig;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.eventstream.gateway.SourceStreamsTest.Capture;
import com.garvozo.eventstream.gateway.encoding.ByteArrayEncoder;
import com.garvozo.eventstream.gateway.encoding.JsonObjectEncoder;
import com.garvozo.eventstream.gateway.encoding.PassThroughEncoder;
import com.garvozo.eventstream.gateway.encoding.SparkplugBEncoder;
import com.garvozo.eventstream.gateway.encoding.StringEncoder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.abc.AbstractJythonMap;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.google.protobuf.ByteString;
import org.eclipse.tahu.protobuf.SparkplugBProto;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyObject;

import static com.garvozo.eventstream.gateway.GatewayTestSupport.writeStream;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EncoderStreamsTest {

    /**
     * A JSON object text with one key, "k", equal to 1.
     */
    private static final String JSON = "{\"k\": 1}";
    /** A Sparkplug B payload: timestamp 5, one metric named "t", seq 7. */
    private static final String SPARKPLUG_BASE64 = "CAUSAwoBdBgH";

    /**
     * A fresh directory for each test; GatewayTestSupport reads the streams' project files from
     * it.
     */
    @TempDir
    Path projects;

    /**
     * A gateway-event source with an empty config, fed only by publishEvent.
     */
    private static final SourceConfig GATEWAY_EVENT = new SourceConfig("ignition.gatewayEvent", new JsonObject());

    /**
     * The source emits this Base64 payload by itself, so such streams need no publish.
     */
    private static SourceConfig supplied(String base64) {
        return new SourceConfig("ignition.supplied", new SuppliedSourceConfig(base64, SuppliedSourceConfig.Encoding.BASE_64).toJson());
    }

    /**
     * An encoder config with only a type and no settings.
     */
    private static EventStreamEncoder.Config encoder(String type) {
        return new EventStreamEncoder.Config(type, null);
    }

    /**
     * Writes every stream file first and only then waits for each to reach RUNNING.
     */
    private static void start(GatewayTestSupport gateway, Map<String, EventStreamConfig> streams) throws Exception {
        for (var entry : streams.entrySet()) {
            writeStream(gateway.projects, "demo", entry.getKey(), entry.getValue());
        }
        for (var path : streams.keySet()) {
            gateway.awaitState("demo", path, EventStreamState.RUNNING);
        }
    }

    /**
     * Publishes with acknowledgement and no gateway id, requires HANDLED, and returns the data of
     * the first event the capture handler got on that path.
     */
    private static Object received(GatewayTestSupport gateway, Capture capture, String path, String message) throws Exception {
        assertEquals(EventResult.Status.HANDLED, gateway.manager().publishEvent("demo", path, message, true, null).get().status());
        return capture.await(path, 1).get(0).getData();
    }

    @Test
    void eachEncoderHandsTheHandlerItsForm() throws Exception {
        try (var gateway = new GatewayTestSupport(projects)) {
            var capture = new Capture(gateway);
            // Map.of has no fixed order, which does not matter because start writes all the
            // streams before waiting.
            start(gateway, Map.of(
                "string", Capture.stream(GATEWAY_EVENT, StringEncoder.createConfig(null)),
                "json", Capture.stream(GATEWAY_EVENT, encoder("ignition.jsonObject")),
                "bytes", Capture.stream(GATEWAY_EVENT, ByteArrayEncoder.createConfig(null)),
                "base64", Capture.stream(GATEWAY_EVENT, ByteArrayEncoder.createConfig(ByteArrayEncoder.BASE_64_ENCODING)),
                "dict", Capture.stream(GATEWAY_EVENT, encoder("ignition.pyDictionary")),
                "pass", Capture.stream(GATEWAY_EVENT, PassThroughEncoder.config()),
                "utf16", Capture.stream(supplied("AGgAaQ=="), StringEncoder.createConfig("UTF-16BE")),
                "sparkplug", Capture.stream(supplied(SPARKPLUG_BASE64), encoder("ignition.sparkplugB"))));

            // The string encoder hands on the text unchanged.
            assertEquals(JSON, received(gateway, capture, "string", JSON));
            // The JSON-object encoder parses the text, so "k" reads back as the integer 1.
            assertEquals(1, assertInstanceOf(JsonObject.class, received(gateway, capture, "json", JSON)).get("k").getAsInt());
            // With no encoding set, the byte-array encoder gives the text's UTF-8 bytes.
            assertArrayEquals(JSON.getBytes(StandardCharsets.UTF_8), (byte[]) received(gateway, capture, "bytes", JSON));
            // With the Base64 encoding set, the byte-array encoder decodes the published text and
            // does not take its bytes.
            assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), (byte[]) received(gateway, capture, "base64", "aGk="));
            // The dictionary encoder gives a PyDictionary whose unicode key "k" maps to a Python
            // integer 1.
            assertEquals(Py.newInteger(1), assertInstanceOf(PyDictionary.class, received(gateway, capture, "dict", JSON)).get(Py.newUnicode("k")));
            assertEquals(JSON, received(gateway, capture, "pass", JSON));
            // The supplied bytes are decoded with the UTF-16BE charset set in the string encoder's
            // config.
            assertEquals("hi", capture.await("utf16", 1).get(0).getData());
            // The supplied bytes arrive as a parsed protobuf Payload, and its seq and first metric
            // name are checked.
            var payload = assertInstanceOf(SparkplugBProto.Payload.class, capture.await("sparkplug", 1).get(0).getData());
            assertEquals(7, payload.getSeq());
            assertEquals("t", payload.getMetrics(0).getName());
        }
    }

    @Test
    void inputAnEncoderCannotTakeFailsItsStage() throws Exception {
        try (var gateway = new GatewayTestSupport(projects)) {
            var capture = new Capture(gateway);
            start(gateway, Map.of(
                "json", Capture.stream(GATEWAY_EVENT, encoder("ignition.jsonObject")),
                "dict", Capture.stream(GATEWAY_EVENT, encoder("ignition.pyDictionary")),
                "base64", Capture.stream(GATEWAY_EVENT, ByteArrayEncoder.createConfig(ByteArrayEncoder.BASE_64_ENCODING)),
                "sparkplug", Capture.stream(GATEWAY_EVENT, encoder("ignition.sparkplugB")),
                "badSparkplug", Capture.stream(supplied("AAAA"), encoder("ignition.sparkplugB"))));

            // The expected message when the text parses to a JSON primitive rather than an object.
            String notAnObject = "Expected a com.garvozo.ignition.common.gson.JsonObject but was "
                + "com.garvozo.ignition.common.gson.JsonPrimitive; at path $";
            // Each entry maps a stream to the input it cannot take and the error message expected
            // back.
            Map<String, String[]> failures = Map.of(
                "json", new String[] {"not json", notAnObject},
                "dict", new String[] {"not json", "Error encoding String to PyDictionary: " + notAnObject},
                "base64", new String[] {"%%%", "Illegal base64 character 25"},
                "sparkplug", new String[] {"text", "Encoding not supported from String to SparkplugBEncoder"});
            for (var entry : failures.entrySet()) {
                var result = gateway.manager().publishEvent("demo", entry.getKey(), entry.getValue()[0], true, null).get();
                assertEquals(EventResult.Status.ERROR, result.status(), entry.getKey());
                // Each failure is reported at the encoder stage, "encoder-1", and not at a
                // handler.
                assertEquals("encoder-1", result.stage(), entry.getKey());
                assertEquals(entry.getValue()[1], result.errorMessage(), entry.getKey());
            }

            // badSparkplug's bad input comes from its supplied source and not from a publish, so
            // nothing returns the error; the test polls the stage diagnostics until it appears.
            GatewayTestSupport.await(() -> !gateway.manager().getDiagnostics("demo", "badSparkplug")
                .getStageDiagnostics("encoder-1").errors().isEmpty(), "the Sparkplug B parse error");
            assertEquals("Error when encoding byte[] to SparkplugB due to Protocol message contained an invalid tag (zero).",
                gateway.manager().getDiagnostics("demo", "badSparkplug").getStageDiagnostics("encoder-1").errors().get(0).message());
            // A failing encoder does not stop the stream.
            assertEquals(EventStreamState.RUNNING, gateway.manager().getState("demo", "json"));
            // No handler on any stream got an event.
            assertTrue(capture.events.values().stream().allMatch(java.util.List::isEmpty));
        }
    }

    @Test
    void encoderConversionRules() throws Exception {
        byte[] bytes = java.util.Base64.getDecoder().decode(SPARKPLUG_BASE64);
        // byte[], ByteString and ByteBuffer forms of the same bytes must all parse to an equal
        // Payload.
        var parsed = SparkplugBEncoder.INSTANCE.encode(bytes);
        assertInstanceOf(SparkplugBProto.Payload.class, parsed);
        assertEquals(parsed, SparkplugBEncoder.INSTANCE.encode(ByteString.copyFrom(bytes)));
        assertEquals(parsed, SparkplugBEncoder.INSTANCE.encode(ByteBuffer.wrap(bytes)));

        var byteArray = new ByteArrayEncoder(null);
        // Numbers are written big-endian at their own width: the int 258 is 0x00000102, four bytes
        // 0, 0, 1, 2.
        assertArrayEquals(new byte[] {0, 0, 1, 2}, (byte[]) byteArray.encode(258));
        // A double gives its eight IEEE 754 bytes; 1.0 is 0x3FF0000000000000.
        assertArrayEquals(new byte[] {0x3F, (byte) 0xF0, 0, 0, 0, 0, 0, 0}, (byte[]) byteArray.encode(1.0));
        // A float gives four bytes; -1.0f is 0xBF800000.
        assertArrayEquals(new byte[] {(byte) 0xBF, (byte) 0x80, 0, 0}, (byte[]) byteArray.encode(-1.0f));
        // A short gives two bytes; -1 is 0xFFFF, read as -1, -1 in signed bytes.
        assertArrayEquals(new byte[] {-1, -1}, (byte[]) byteArray.encode((short) -1));
        // A boxed Byte array is unboxed element by element.
        assertArrayEquals(new byte[] {1, -2}, (byte[]) byteArray.encode(new Byte[] {1, -2}));
        // Only the remaining bytes are taken: the buffer over offset 1, length 2 yields {2, 3},
        // not the whole array.
        assertArrayEquals(new byte[] {2, 3}, (byte[]) byteArray.encode(ByteBuffer.wrap(new byte[] {1, 2, 3, 4}, 1, 2)));
        // A direct buffer has no array behind it and is read from its position to its limit after
        // flip.
        assertArrayEquals(new byte[] {5}, (byte[]) byteArray.encode(ByteBuffer.allocateDirect(1).put((byte) 5).flip()));

        // A qualified value becomes an object with value, quality name and timestamp in epoch
        // millis.
        assertEquals("{\"value\":5,\"quality\":\"Good\",\"timestamp\":7}",
            JsonObjectEncoder.DEFAULT.encode(new BasicQualifiedValue(5, QualityCode.Good, new Date(7))).toString());
        // A Jython map is turned into a JSON object through its keys and per-key values.
        var jythonMap = new AbstractJythonMap() {
            protected Collection<String> keys() {
                return List.of("k");
            }

            protected PyObject get(String key) {
                return Py.newInteger(1);
            }
        };
        assertEquals("{\"k\":1}", JsonObjectEncoder.DEFAULT.encode(jythonMap).toString());
    }
}
