/*
 * Defines a pipeline handler and the Factory that builds one from a context and JSON config. The
 * factory's type id comes from its descriptor, which lets it sit in an EventStreamRegistry keyed
 * by that id.
 */
package com.garvozo.eventstream.gateway.api;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpressionFactory;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.List;

public interface EventStreamHandler {
    interface Factory extends EventStreamRegistry.Item {
        @Override
        default String getTypeId() {
            return getDescriptor().typeId();
        }

        HandlerDescriptor getDescriptor();

        EventStreamHandler create(EventStreamContext context, JsonObject config) throws Exception;
    }

    /**
     * Both lifecycle hooks default to no-ops, so a handler overrides only the ones it needs.
     */
    default void onStartup(EventStreamExpressionFactory expressionFactory) throws Exception {
    }

    default void onShutdown() {
    }

    void handle(List<EventPayload> events, boolean acknowledgeEvents) throws Exception;

    record Descriptor(String typeId, String name, String description) {}
}
