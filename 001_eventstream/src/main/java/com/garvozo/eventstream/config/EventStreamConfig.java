/*
 * Gathers every setting of one event stream, from its source and encoders through handlers,
 * batching, filter, transform and error scripts. createDefault gives an enabled stream of the
 * given source type with no source settings, no handlers, default batching and the three scripts
 * disabled.
 */
package com.garvozo.eventstream.config;

import com.garvozo.eventstream.EventStreamConstants;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.ignition.common.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The configuration for an event stream
 */
public record EventStreamConfig(
        boolean enabled,
        SourceConfig source,
        EventStreamEncoder.Config sourceEncoder,
        List<HandlerConfig> handlers,
        BatchConfig batch,
        FilterConfig filter,
        TransformConfig transform,
        EventStreamEncoder.Config transformEncoder,
        OnErrorConfig onError) {

    public static EventStreamConfig createDefault(String sourceType) {
        return new EventStreamConfig(
                true,
                new SourceConfig(sourceType, null),
                createDefaultEncoderConfig(),
                List.of(),
                BatchConfig.DEFAULT,
                FilterConfig.DISABLED,
                TransformConfig.DISABLED,
                createDefaultEncoderConfig(),
                OnErrorConfig.DISABLED
        );
    }

    /**
     * Builds a new JsonObject on each call, so the source and transform encoders made in
     * createDefault never share one instance; the encoding is set to "UTF-8".
     */
    public static EventStreamEncoder.Config createDefaultEncoderConfig() {
        var config = new JsonObject();
        config.addProperty("encoding", StandardCharsets.UTF_8.toString());
        return new EventStreamEncoder.Config(EventStreamConstants.EncoderType.JSON_OBJECT, config);
    }

}
