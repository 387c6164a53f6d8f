/*
 * Pairs the type key "ignition.logger" with the logger editor. Each getEditor call builds a new
 * LoggerHandlerEditor from the given context, so no editor instance is reused across calls.
 */
package com.garvozo.eventstream.designer.handlers.logger;

import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.EventStreamHandlerDesignDelegate;
import com.garvozo.eventstream.designer.api.handler.HandlerEditor;

public class LoggerHandlerDesignDelegate implements EventStreamHandlerDesignDelegate {

    @Override
    public String getType() {
        return "ignition.logger";
    }

    @Override
    public HandlerEditor getEditor(EventStreamContext context) {
        return new LoggerHandlerEditor(context);
    }
}
