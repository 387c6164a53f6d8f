/*
 * Helpers that build stream configs, start a test gateway once the streams run, and publish events
 * to them. stream and handler build EventStreamConfig values; start writes them as streams of
 * PROJECT and waits for them; publish sends a message and blocks for its EventResult.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.config.BatchConfig;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.FilterConfig;
import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.config.OnErrorConfig;
import com.garvozo.eventstream.config.SourceConfig;
import com.garvozo.eventstream.config.TransformConfig;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Streams of project "demo" fed by the gateway event source (publishEvent), with the default
 * JSON object encoders, for the stage and handler tests.
 */
final class StageStreams {

    /**
     * Every stream is written to and addressed under this one project.
     */
    static final String PROJECT = "demo";

    private StageStreams() {
    }

    /**
     * Handlers built without a failure setting use ABORT.
     */
    static HandlerConfig handler(String type, String configJson) {
        return handler(type, configJson, HandlerConfig.FailureConfig.ABORT);
    }

    static HandlerConfig handler(String type, String configJson, HandlerConfig.FailureConfig failure) {
        // configJson must parse to a JSON object, since the handler config is taken as one.
        return new HandlerConfig(true, type, JsonParser.parseString(configJson).getAsJsonObject(), failure);
    }

    static EventStreamConfig stream(HandlerConfig... handlers) {
        // Uses the plain defaults: no filter, no transform, no batching and no on-error handling.
        return stream(FilterConfig.DISABLED, TransformConfig.DISABLED, BatchConfig.NO_BATCHING, OnErrorConfig.DISABLED, handlers);
    }

    static EventStreamConfig stream(FilterConfig filter, TransformConfig transform, BatchConfig batch, OnErrorConfig onError,
                                    HandlerConfig... handlers) {
        // The gateway event source takes an empty config, and the same default encoder config
        // fills both encoder arguments.
        return new EventStreamConfig(true, new SourceConfig("ignition.gatewayEvent", new JsonObject()),
            EventStreamConfig.createDefaultEncoderConfig(), List.of(handlers), batch, filter, transform,
            EventStreamConfig.createDefaultEncoderConfig(), onError);
    }

    /**
     * Writes the streams and starts the gateway on the folder once they are all running.
     */
    static GatewayTestSupport start(java.nio.file.Path projects, Object... pathsAndConfigs) throws Exception {
        // The arguments alternate path and config, e.g. ("a", cfgA, "b", cfgB). An odd count fails
        // on the missing config, and a wrong type fails its cast. Every stream file is written
        // before the gateway is created.
        for (int i = 0; i < pathsAndConfigs.length; i += 2) {
            GatewayTestSupport.writeStream(projects, PROJECT, (String) pathsAndConfigs[i], (EventStreamConfig) pathsAndConfigs[i + 1]);
        }
        var gateway = new GatewayTestSupport(projects);
        // Waiting until each stream is RUNNING keeps a test's first publish from racing the
        // stream's startup.
        for (int i = 0; i < pathsAndConfigs.length; i += 2) {
            gateway.awaitState(PROJECT, (String) pathsAndConfigs[i], EventStreamState.RUNNING);
        }
        return gateway;
    }

    /**
     * Publishes the message to the stream and waits for its result.
     */
    static EventResult publish(GatewayTestSupport gateway, String path, String message) throws Exception {
        // Blocks for at most ten seconds; a result that takes longer throws a TimeoutException
        // instead of hanging the test.
        return gateway.manager().publishEvent(PROJECT, path, message, true, null).get(10, TimeUnit.SECONDS);
    }
}
