/*
 * Checks that stream settings survive their JSON round trips. A full config is written into a
 * resource builder and read back, sparse handler JSON gets its defaults filled in, and a resource
 * with no data is refused. Stage states and run configs are sent through the RPC serializer and
 * read back.
 */
package com.garvozo.eventstream;

import com.garvozo.eventstream.config.BatchConfig;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.FilterConfig;
import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.config.OnErrorConfig;
import com.garvozo.eventstream.config.SourceConfig;
import com.garvozo.eventstream.config.TransformConfig;
import com.garvozo.eventstream.config.handler.LoggerHandlerConfig;
import com.garvozo.eventstream.config.source.TagEventSourceConfig;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.eventstream.stage.StageState;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EventStreamSerializersTest {

    @Test
    void configRoundTripsThroughResource() {
        // The source and logger configs are stored as JSON inside SourceConfig and HandlerConfig,
        // so after the round trip they are parsed again with fromJson and compared as typed
        // values.
        var source = new TagEventSourceConfig(List.of("[default]Line/Speed"), EnumSet.of(TagEventSourceConfig.ChangeType.VALUE), true);
        var logger = new LoggerHandlerConfig(ExpressionValue.staticField("demo"), LoggerHandlerConfig.LogLevel.INFO,
            ExpressionValue.expressionField("{event.data}"));
        var retry = new HandlerConfig.FailureConfig(HandlerConfig.FailureConfig.Type.RETRY,
            new HandlerConfig.RetryPolicy(HandlerConfig.RetryPolicy.Type.FIXED, 3, 100, 1000, 2, true));
        var config = new EventStreamConfig(
            false,
            new SourceConfig(EventStreamConstants.SourceType.TAG_EVENT, source.toJson()),
            EventStreamConfig.createDefaultEncoderConfig(),
            List.of(new HandlerConfig(true, EventStreamConstants.HandlerType.LOGGER, logger.toJson(), retry)),
            new BatchConfig(50, 500, 10, BatchConfig.Overflow.DROP_NEWEST),
            new FilterConfig(true, "\treturn event.data > 1"),
            new TransformConfig(true, "\treturn event.data * 2"),
            new EventStreamEncoder.Config(EventStreamConstants.EncoderType.STRING, null),
            new OnErrorConfig(true, "\tprint event"));

        // configToResource fills the builder, so the resource is built only after that call and
        // then read back.
        var builder = Resource.newBuilder().setResourcePath(new ResourcePath(EventStreamResource.TYPE, "a/b"));
        EventStreamResource.configToResource(builder, config);
        var read = EventStreamResource.configFromResource(builder.build());

        // Record equality over the whole config shows that every section, including the scripts
        // and the retry policy, came back unchanged.
        assertEquals(config, read);
        assertEquals(source, TagEventSourceConfig.fromJson(read.source().config()));
        assertEquals(logger, LoggerHandlerConfig.fromJson(read.handlers().get(0).config()));
    }

    @Test
    void handlerDefaultsAndMissingConfig() {
        // Only the type is given: enabled defaults to true, config stays null and the failure mode
        // defaults to ABORT.
        var json = "{\"handlers\":[{\"type\":\"ignition.logger\"}]}";
        var handler = EventStreamResource.GSON.fromJson(json, EventStreamConfig.class).handlers().get(0);
        assertEquals(new HandlerConfig(true, "ignition.logger", null, HandlerConfig.FailureConfig.ABORT), handler);

        // This resource has a path but no data, which configFromResource refuses with
        // IllegalStateException.
        var empty = Resource.newBuilder().setResourcePath(new ResourcePath(EventStreamResource.TYPE, "a")).build();
        assertThrows(IllegalStateException.class, () -> EventStreamResource.configFromResource(empty));
    }

    @Test
    void stageStatesCrossTheRpcSerializer() {
        var serializer = EventStreamRpc.SERIALIZER;
        // GOOD and DISABLED come back as the same constants, not as equal copies.
        assertSame(StageState.GOOD, serializer.fromJson(serializer.toJson(StageState.GOOD, StageState.class), StageState.class));
        assertSame(StageState.DISABLED, serializer.fromJson(serializer.toJson(StageState.DISABLED, StageState.class), StageState.class));
        // A faulted state keeps its exception's message, so the state read back is equal to the
        // original and prints as "FAULTED: boom".
        var faulted = StageState.faulted(new IllegalStateException("boom"));
        var read = serializer.fromJson(serializer.toJson(faulted, StageState.class), StageState.class);
        assertEquals(faulted, read);
        assertEquals("FAULTED: boom", read.toString());

        // A state name the serializer does not know is rejected rather than mapped to some
        // default.
        assertThrows(JsonParseException.class, () -> serializer.fromJson("{\"state\":\"BROKEN\"}", StageState.class));
    }

    @Test
    void runConfigCrossesTheRpcSerializer() {
        var runConfig = new EventStreamRunConfig(true, Set.of("source", "filter"));
        var json = EventStreamRpc.SERIALIZER.toJson(runConfig, EventStreamRunConfig.class);
        // The serializer may return a different collection type, so includedStages is compared as
        // a set and only its contents count.
        var read = assertInstanceOf(EventStreamRunConfig.class, EventStreamRpc.SERIALIZER.fromJson(json, EventStreamRunConfig.class));
        assertEquals(runConfig.dryRun(), read.dryRun());
        assertEquals(runConfig.includedStages(), Set.copyOf(read.includedStages()));
    }
}
