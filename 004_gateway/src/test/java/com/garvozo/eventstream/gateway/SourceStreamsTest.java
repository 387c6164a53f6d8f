/*
 * Tests the tag event, file and gateway event sources by running real streams and capturing what
 * reaches their handlers. A test registers the Capture handler type on a fresh gateway and writes
 * stream configs that use it. It waits for the streams to run, then drives the sources through tag
 * writes, files on disk or publishEvent, and waits for the expected number of captured events. One
 * test instead drives FileSource directly with a stub subscriber, so batch sizes can be seen
 * without a gateway.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.EventResultList;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.config.BatchConfig;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.FilterConfig;
import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.config.OnErrorConfig;
import com.garvozo.eventstream.config.SourceConfig;
import com.garvozo.eventstream.config.TransformConfig;
import com.garvozo.eventstream.config.source.FileSourceConfig;
import com.garvozo.eventstream.config.source.TagEventSourceConfig;
import com.garvozo.eventstream.config.source.TagEventSourceConfig.ChangeType;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.eventstream.gateway.api.EventStreamContext;
import com.garvozo.eventstream.gateway.api.EventStreamHandler;
import com.garvozo.eventstream.gateway.api.EventStreamSource;
import com.garvozo.eventstream.gateway.encoding.PassThroughEncoder;
import com.garvozo.eventstream.gateway.encoding.StringEncoder;
import com.garvozo.eventstream.gateway.sources.FileSource;
import com.garvozo.eventstream.stage.StageState;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.eventstream.gateway.GatewayTestSupport.await;
import static com.garvozo.eventstream.gateway.GatewayTestSupport.writeStream;
import static com.garvozo.eventstream.gateway.GatewayTestSupport.writeText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each gateway test opens its own gateway in try-with-resources, so no stream or registered
 * handler type outlives the test.
 */
class SourceStreamsTest {

    /**
     * A non-static field, so each test gets its own empty folder.
     */
    @TempDir
    Path projects;

    /**
     * A handler that keeps what reaches it, by stream path, so a test can read what the source and
     * encoders produced. Registered on the running gateway as any handler type is.
     */
    static final class Capture {
        /**
         * The type id that stream configs name to use this handler.
         */
        static final String TYPE = "test.capture";
        /**
         * Concurrent map and lists, since the handler adds while the test thread reads and may be
         * on another thread.
         */
        final Map<String, List<EventPayload>> events = new ConcurrentHashMap<>();

        Capture(GatewayTestSupport gateway) {
            // Each test constructs Capture before writing its streams, so the type is registered
            // when they load.
            gateway.manager().getHandlerRegistry().register(new EventStreamHandler.Factory() {
                @Override
                public HandlerDescriptor getDescriptor() {
                    return new HandlerDescriptor(TYPE, "Capture", "Keeps events for a test");
                }

                @Override
                public EventStreamHandler create(EventStreamContext context, JsonObject config) {
                    // Appends the whole batch to the list for the stream's path, whatever the test
                    // mode.
                    return (batch, testMode) -> of(context.path()).addAll(batch);
                }
            });
        }

        List<EventPayload> of(String path) {
            // Creates the list on first use, so asking for a path that has had no events gives an
            // empty list rather than null.
            return events.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
        }

        List<EventPayload> await(String path, int count) {
            // Waits until at least count events have arrived. More may arrive later, and the
            // failure message shows what was captured.
            GatewayTestSupport.await(() -> of(path).size() >= count, "%d events on %s, got %s".formatted(count, path, of(path)));
            return of(path);
        }

        /**
         * With no handlers given, the stream gets one Capture handler that aborts on failure.
         * Passing handlers replaces it, so such a stream captures nothing. Batching, filter,
         * transform and on error are all off, and the transform encoder is the default.
         */
        static EventStreamConfig stream(SourceConfig source, EventStreamEncoder.Config encoder, HandlerConfig... handlers) {
            List<HandlerConfig> list = handlers.length > 0 ? List.of(handlers)
                : List.of(new HandlerConfig(true, TYPE, new JsonObject(), HandlerConfig.FailureConfig.ABORT));
            return new EventStreamConfig(true, source, encoder, list, BatchConfig.NO_BATCHING, FilterConfig.DISABLED,
                TransformConfig.DISABLED, EventStreamConfig.createDefaultEncoderConfig(), OnErrorConfig.DISABLED);
        }
    }

    private static SourceConfig tags(List<String> paths, EnumSet<ChangeType> changeTypes, boolean skipInitial) {
        return new SourceConfig("ignition.tagEvent", new TagEventSourceConfig(paths, changeTypes, skipInitial).toJson());
    }

    private static void write(GatewayTestSupport gateway, String path, QualifiedValue value) throws Exception {
        // Writes one full qualified value (value, quality, timestamp) as the system and blocks
        // until the write completes. It is used where quality and timestamp must be set exactly.
        gateway.host.getTagManager().writeAsync(List.of(TagPathParser.parse(path)), List.of(value), SecurityContext.systemContext()).join();
    }

    /**
     * Renders each event as "tagPath isInitial value" and sorts the strings, so the order events
     * arrive in across tags doesn't matter.
     */
    private static List<String> described(List<EventPayload> events) {
        return events.stream()
            .map(e -> "%s %s %s".formatted(e.getMetadata().get("tagPath"), e.getMetadata().get("isInitial"),
                ((QualifiedValue) e.getData()).getValue()))
            .sorted()
            .toList();
    }

    @Test
    void tagEventSourcePublishesEachChangeOfItsValidPaths() throws Exception {
        try (var gateway = new GatewayTestSupport(projects)) {
            var capture = new Capture(gateway);
            // Speed holds 12 before the stream starts, so its initial event carries 12.
            gateway.host.command("tag write [default]Line/Speed 12");
            // The third path is malformed. The expected list below has no entry for it, so only
            // the two valid paths publish.
            writeStream(projects, "demo", "tags", Capture.stream(
                tags(List.of("[default]Line/Speed", "[default]Line/Count", "[default]Line/bad]path"), EnumSet.of(ChangeType.VALUE), false),
                PassThroughEncoder.config()));
            gateway.awaitState("demo", "tags", EventStreamState.RUNNING);
            // Waits for the two initial events (initial values are not skipped), so the writes
            // below are seen only after both subscriptions are live.
            capture.await("tags", 2);

            // Writing 12 again is no value change, so it publishes nothing. 13 and Count's 1 each
            // publish, giving four events in all with the two initial ones.
            gateway.host.command("tag write [default]Line/Speed 12");
            gateway.host.command("tag write [default]Line/Speed 13");
            gateway.host.command("tag write [default]Line/Count 1");

            // Sorted order puts Count before Speed, and "false" before "true" for the same tag.
            // Count's initial event carries null, unlike Speed's 12.
            assertEquals(List.of(
                "[default]Line/Count false 1",
                "[default]Line/Count true null",
                "[default]Line/Speed false 13",
                "[default]Line/Speed true 12"), described(capture.await("tags", 4)));
        }
    }

    @Test
    void tagChangeTypesAndInitialValuesDecideWhatPublishes() throws Exception {
        try (var gateway = new GatewayTestSupport(projects)) {
            var capture = new Capture(gateway);
            // Both tags hold 1, Good, at time 1000 before their streams exist.
            write(gateway, "[default]Q/A", new BasicQualifiedValue(1, QualityCode.Good, new Date(1000)));
            write(gateway, "[default]T/A", new BasicQualifiedValue(1, QualityCode.Good, new Date(1000)));
            // The quality stream watches a wildcard under Q, skips initial values and publishes
            // only on quality changes. The timestamp stream watches T/A only and keeps its initial
            // value.
            writeStream(projects, "demo", "quality", Capture.stream(
                tags(List.of("[default]Q/*"), EnumSet.of(ChangeType.QUALITY), true), PassThroughEncoder.config()));
            writeStream(projects, "demo", "timestamp", Capture.stream(
                tags(List.of("[default]T/A"), EnumSet.of(ChangeType.TIMESTAMP), false), PassThroughEncoder.config()));
            gateway.awaitState("demo", "quality", EventStreamState.RUNNING);
            gateway.awaitState("demo", "timestamp", EventStreamState.RUNNING);
            // Only the timestamp stream has an initial event to wait for, since the quality stream
            // skips its own.
            capture.await("timestamp", 1);

            // Quality only, initial skipped: a new value of the same quality is not published.
            write(gateway, "[default]Q/A", new BasicQualifiedValue(2, QualityCode.Good, new Date(2000)));
            // Trace from Good: 2 stays Good, so no event; 3 turns Bad, so an event; 4 turns Good
            // again, so an event. Two events, both not initial.
            write(gateway, "[default]Q/A", new BasicQualifiedValue(3, QualityCode.Bad, new Date(3000)));
            write(gateway, "[default]Q/A", new BasicQualifiedValue(4, QualityCode.Good, new Date(4000)));
            // Timestamp only: a new value with the same timestamp is not published.
            write(gateway, "[default]T/A", new BasicQualifiedValue(2, QualityCode.Good, new Date(1000)));
            // Trace from time 1000: value 2 at 1000 keeps the timestamp, so no event; 2 at 2000
            // changes it, so an event. With the initial 1, that makes two events.
            write(gateway, "[default]T/A", new BasicQualifiedValue(2, QualityCode.Good, new Date(2000)));

            assertEquals(List.of("[default]Q/A false 3", "[default]Q/A false 4"), described(capture.await("quality", 2)));
            assertEquals(List.of("[default]T/A false 2", "[default]T/A true 1"), described(capture.await("timestamp", 2)));
        }
    }

    @Test
    void fileSourceGivesLinesAndJsonElementsOrFaultsOnAMissingFile() throws Exception {
        Path lines = projects.resolve("data/lines.txt");
        Path array = projects.resolve("data/array.json");
        writeText(lines, "one\ntwo\nthree\n");
        writeText(array, "[{\"a\": 1}, {\"a\": 2}, {\"a\": 3}]");
        // This path is never created, to make the third stream fault.
        String missing = projects.resolve("data/none.txt").toString();
        try (var gateway = new GatewayTestSupport(projects)) {
            var capture = new Capture(gateway);
            // A text file with the string encoder gives one string event per line, submitted two
            // at a time.
            writeStream(projects, "demo", "lines", Capture.stream(
                new SourceConfig("file", new FileSourceConfig(lines.toString(), 2).toJson()), StringEncoder.createConfig(null)));
            // A JSON array gives one event per element. Their string form is compact JSON without
            // spaces, as the expected values show.
            writeStream(projects, "demo", "array", Capture.stream(
                new SourceConfig("file", new FileSourceConfig(array.toString(), 2).toJson()), PassThroughEncoder.config()));
            writeStream(projects, "demo", "missing", Capture.stream(
                new SourceConfig("file", new FileSourceConfig(missing, 2).toJson()), PassThroughEncoder.config()));

            // Sorted, so the check doesn't depend on the order events reach the handler.
            assertEquals(List.of("one", "three", "two"),
                capture.await("lines", 3).stream().map(e -> (String) e.getData()).sorted().toList());
            assertEquals(List.of("{\"a\":1}", "{\"a\":2}", "{\"a\":3}"),
                capture.await("array", 3).stream().map(e -> e.getData().toString()).sorted().toList());

            // The missing file faults the whole stream. The source stage's Faulted state carries
            // the exception's class and message, including the path.
            gateway.awaitState("demo", "missing", EventStreamState.FAULTED);
            var state = gateway.manager().getDiagnostics("demo", "missing").getStageDiagnostics("source").state();
            assertEquals("java.lang.IllegalArgumentException: File doesn't exist at path, '%s'".formatted(missing),
                assertInstanceOf(StageState.Faulted.class, state).message());
        }
    }

    @Test
    void fileSourceSubmitsInBatchesOfBatchSize() throws Exception {
        Path lines = projects.resolve("lines.txt");
        Path array = projects.resolve("array.json");
        Path object = projects.resolve("object.json");
        writeText(lines, "1\n2\n3\n4\n5\n6\n7\n");
        writeText(array, "[1, 2, 3, 4, 5]");
        writeText(object, "{\"a\": [1, 2, 3]}");

        // Seven lines in batches of 3 give 3, 3, 1. A batch size of 0 puts all seven in one batch.
        // Five array elements in batches of 2 give 2, 2, 1. A JSON object is not split, so it is
        // one event.
        assertEquals(List.of(3, 3, 1), batches(new FileSource(lines.toString(), 3)));
        assertEquals(List.of(7), batches(new FileSource(lines.toString(), 0)));
        assertEquals(List.of(2, 2, 1), batches(new FileSource(array.toString(), 2)));
        assertEquals(List.of(1), batches(new FileSource(object.toString(), 2)));
    }

    /**
     * The sizes are read as soon as onStartup returns, so these checks rely on the source
     * submitting all its batches within that call.
     */
    private static List<Integer> batches(FileSource source) {
        List<Integer> sizes = new ArrayList<>();
        source.onStartup(new EventStreamSource.Subscriber() {
            @Override
            public CompletionStage<EventResultList> submitEvents(List<EventPayload> events) {
                sizes.add(events.size());
                // Answers every event in the batch as handled, one result per event, so the source
                // sees no failures.
                return CompletableFuture.completedFuture(new EventResultList(Collections.nCopies(events.size(), EventResult.handled("test"))));
            }

            @Override
            public void onError(Throwable e) {
                // Any source error fails the test at once instead of being swallowed.
                throw new AssertionError(e);
            }
        });
        return sizes;
    }

    @Test
    void gatewayEventSourceTakesEventsFromTheManagerAndFromAnotherStreamsHandler() throws Exception {
        Path lines = projects.resolve("lines.txt");
        writeText(lines, "from file\n");
        try (var gateway = new GatewayTestSupport(projects)) {
            var capture = new Capture(gateway);
            writeStream(projects, "demo", "events", Capture.stream(
                new SourceConfig("ignition.gatewayEvent", new JsonObject()), StringEncoder.createConfig(null)));
            gateway.awaitState("demo", "events", EventStreamState.RUNNING);

            // Published straight through the manager and awaited, so the event has been handled by
            // Capture when the status is checked.
            var result = gateway.manager().publishEvent("demo", "events", "published", true, null).get();
            assertEquals("HANDLED", result.status().name());

            // The gateway event handler's settings: the target project and path as static
            // expressions, the payload as the incoming event's data, and acknowledge on.
            var sender = new JsonObject();
            sender.add("project", ExpressionValue.staticField("demo").toJson());
            sender.add("path", ExpressionValue.staticField("events").toJson());
            sender.add("payload", ExpressionValue.expressionField("{event.data}").toJson());
            sender.addProperty("acknowledge", true);
            // The sender stream reads its file in batches of up to 10 and forwards each line into
            // demo/events through that handler. Because it names its own handler, it has no
            // Capture handler.
            writeStream(projects, "demo", "sender", Capture.stream(
                new SourceConfig("file", new FileSourceConfig(lines.toString(), 10).toJson()), StringEncoder.createConfig(null),
                new HandlerConfig(true, "ignition.gatewayEvent", sender, HandlerConfig.FailureConfig.ABORT)));

            // The events stream receives both the direct publish and the file line forwarded by
            // sender.
            assertEquals(List.of("from file", "published"),
                capture.await("events", 2).stream().map(e -> (String) e.getData()).sorted().toList());
            // Nothing is recorded under "sender", since its only handler forwards rather than
            // captures.
            assertTrue(capture.of("sender").isEmpty());
        }
    }
}
