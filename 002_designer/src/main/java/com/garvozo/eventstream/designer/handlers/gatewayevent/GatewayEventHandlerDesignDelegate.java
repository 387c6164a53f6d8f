/*
 * Handler delegate with a fixed type string; each getEditor call builds a new
 * GatewayEventHandlerEditor for the given context.
 */
package com.garvozo.eventstream.designer.handlers.gatewayevent;

import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.EventStreamHandlerDesignDelegate;
import com.garvozo.eventstream.designer.api.handler.HandlerEditor;

public class GatewayEventHandlerDesignDelegate implements EventStreamHandlerDesignDelegate {

  @Override
  public String getType() {
    return "ignition.gatewayEvent";
  }

  @Override
  public HandlerEditor getEditor(EventStreamContext context) {
    return new GatewayEventHandlerEditor(context);
  }
}
