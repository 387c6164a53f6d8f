/*
 * Registers the gateway message handler with the designer by supplying its type key and building a
 * new editor, tied to the given context, on each request.
 */
package com.garvozo.eventstream.designer.handlers.gatewaymessage;

import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.EventStreamHandlerDesignDelegate;
import com.garvozo.eventstream.designer.api.handler.HandlerEditor;

public class GatewayMessageHandlerDesignDelegate implements EventStreamHandlerDesignDelegate {

    @Override
    public String getType() {
        return "ignition.gatewayMessage";
    }

    @Override
    public HandlerEditor getEditor(EventStreamContext context) {
        return new GatewayMessageHandlerEditor(context);
    }
}
