/*
 * Supplies a handler that ignores every event, plus a ready-made HandlerConfig that refers to it.
 * The factory returns one shared instance whatever context or config it is given. The handler does
 * not override onStartup.
 */
package com.garvozo.eventstream.gateway.handlers;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.gateway.api.EventStreamContext;
import com.garvozo.eventstream.gateway.api.EventStreamHandler;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.List;

public class NoOpHandler implements EventStreamHandler {

    public static final String ID = "ignition.no-op";

    /**
     * Refers to this handler by ID and carries an empty JSON config and the IGNORE failure
     * setting.
     */
    public static final HandlerConfig CONFIG = new HandlerConfig(
        true,
        ID,
        new JsonObject(),
        HandlerConfig.FailureConfig.IGNORE
    );

    /**
     * A single instance is enough because the handler has no fields.
     */
    private static final NoOpHandler INSTANCE = new NoOpHandler();

    public static EventStreamHandler.Factory createFactory() {
        return new EventStreamHandler.Factory() {
            @Override
            public HandlerDescriptor getDescriptor() {
                return new HandlerDescriptor(
                    ID,
                    "No Op",
                    "Does nothing. Used by Test Mode."
                );
            }

            @Override
            public EventStreamHandler create(
                EventStreamContext context,
                JsonObject jsonConfig
            ) throws Exception {
                return INSTANCE;
            }
        };
    }

    @Override
    public void handle(List<EventPayload> events, boolean testMode) throws Exception {
        // Does nothing
    }
}
