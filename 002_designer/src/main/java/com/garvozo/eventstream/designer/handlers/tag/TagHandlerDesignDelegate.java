/*
 * Designer delegate for the handler type keyed "ignition.tag": it reports that type string and
 * builds a new TagHandlerEditor for the given context on each editor request.
 */
package com.garvozo.eventstream.designer.handlers.tag;

import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.EventStreamHandlerDesignDelegate;
import com.garvozo.eventstream.designer.api.handler.HandlerEditor;

public class TagHandlerDesignDelegate implements EventStreamHandlerDesignDelegate {

    @Override
    public String getType() {
        return "ignition.tag";
    }

    @Override
    public HandlerEditor getEditor(EventStreamContext context) {
        return new TagHandlerEditor(context);
    }
}
