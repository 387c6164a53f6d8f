/*
 * Forwards each event as a message on the gateway event bus. The factory binds the shared event
 * bus and parses the JSON config. onStartup compiles the project, path and payload expressions and
 * must run before handle, because those fields are null until then. For each event, handle
 * evaluates all three to strings and, outside test mode, sends a Payload that carries them along
 * with the configured acknowledge flag and remote server id.
 */
package com.garvozo.eventstream.gateway.handlers;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.config.handler.GatewayEventHandlerConfig;
import com.garvozo.eventstream.gateway.api.EventStreamContext;
import com.garvozo.eventstream.gateway.api.EventStreamHandler;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpression;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpressionFactory;
import com.garvozo.eventstream.gateway.eventbus.EventStreamEventBus;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.List;

public class GatewayEventHandler implements EventStreamHandler {

    private final EventStreamEventBus eventBus;
    private final GatewayEventHandlerConfig config;

    /**
     * Built in onStartup from the config strings.
     */
    private EventStreamExpression projectExpression;
    private EventStreamExpression pathExpression;
    private EventStreamExpression payloadExpression;

    /**
     * Returns the factory registered under the id ignition.gatewayEvent; every handler it creates
     * shares the same event bus instance.
     */
    public static EventStreamHandler.Factory createFactory(EventStreamEventBus eventBus) {
        return new EventStreamHandler.Factory() {
            @Override
            public HandlerDescriptor getDescriptor() {
                return new HandlerDescriptor(
                    "ignition.gatewayEvent",
                    BundleUtil.i18n("EventStream.Handler.GatewayEvent.Title"),
                    BundleUtil.i18n("EventStream.Handler.GatewayEvent.Description")
                );
            }

            @Override
            public EventStreamHandler create(
                EventStreamContext context,
                JsonObject jsonConfig
            ) throws Exception {
                GatewayEventHandlerConfig config = GatewayEventHandlerConfig.fromJson(jsonConfig);
                return new GatewayEventHandler(eventBus, config);
            }
        };
    }

    public GatewayEventHandler(
        EventStreamEventBus eventBus,
        GatewayEventHandlerConfig config
    ) {
        this.eventBus = eventBus;
        this.config = config;
    }

    @Override
    public void onStartup(
        EventStreamExpressionFactory expressionFactory
    ) throws Exception {
        projectExpression = expressionFactory.create(config.project(), "project");
        pathExpression = expressionFactory.create(config.path(), "path");
        payloadExpression = expressionFactory.create(config.payload(), "payload");
    }

    @Override
    public void handle(List<EventPayload> events, boolean testMode) throws Exception {
        // Events are sent one at a time in list order. An expression failure throws out of the
        // loop, so earlier events in the batch have already been sent and later ones are not sent.
        for (EventPayload event : events) {
            String project = projectExpression.evaluateTyped(event, String.class);
            String path = pathExpression.evaluateTyped(event, String.class);
            String payload = payloadExpression.evaluateTyped(event, String.class);

            // Test mode still evaluates all three expressions, so evaluation errors are thrown,
            // but nothing is sent to the bus.
            if (testMode) {
                continue;
            }

            EventStreamEventBus.Payload busPayload = new EventStreamEventBus.Payload(
                project,
                path,
                payload,
                config.acknowledge(),
                config.remoteServerId()
            );
            eventBus.send(busPayload);
        }
    }
}
