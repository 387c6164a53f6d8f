/*
 * Fills the registry with the seven built-in handler factories, giving each one the gateway
 * service it needs.
 */
package com.garvozo.eventstream.gateway.handlers;

import com.garvozo.eventstream.gateway.api.EventStreamHandler;
import com.garvozo.eventstream.gateway.api.EventStreamRegistry;
import com.garvozo.eventstream.gateway.eventbus.EventStreamEventBus;
import com.garvozo.eventstream.gateway.sources.GatewayMessageHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class HandlerRegistry extends EventStreamRegistry<EventStreamHandler.Factory> {

    public HandlerRegistry(GatewayContext context, EventStreamEventBus eventBus) {
        super();

        register(NoOpHandler.createFactory());
        register(GatewayEventHandler.createFactory(eventBus));
        register(GatewayMessageHandler.createFactory(context.getMessageDispatchManager()));
        register(HttpHandler.createFactory());
        register(LoggerHandler.createFactory());
        // The script manager is passed as a method reference, so it is fetched only when a script
        // handler is created, not while the registry is built.
        register(ScriptHandler.createFactory(context::getScriptManager));
        register(TagHandler.createFactory(context.getTagManager()));
    }
}
