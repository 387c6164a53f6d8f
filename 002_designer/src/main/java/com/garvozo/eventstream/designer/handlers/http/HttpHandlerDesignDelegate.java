/*
 * Pairs the type key "ignition.http" with the HTTP editor. Each getEditor call builds a new
 * HttpHandlerEditor from the given context, so no editor instance is reused across calls.
 */
package com.garvozo.eventstream.designer.handlers.http;

import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.EventStreamHandlerDesignDelegate;
import com.garvozo.eventstream.designer.api.handler.HandlerEditor;

public class HttpHandlerDesignDelegate implements EventStreamHandlerDesignDelegate {

    @Override
    public String getType() {
        return "ignition.http";
    }

    @Override
    public HandlerEditor getEditor(EventStreamContext context) {
        return new HttpHandlerEditor(context);
    }
}
