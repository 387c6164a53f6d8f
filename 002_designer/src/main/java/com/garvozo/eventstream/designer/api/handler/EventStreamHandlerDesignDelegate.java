/*
 * Narrows the design delegate contract so handler delegates must return a HandlerEditor from
 * getEditor.
 */
package com.garvozo.eventstream.designer.api.handler;

import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.EventStreamDesignDelegate;

public interface EventStreamHandlerDesignDelegate extends EventStreamDesignDelegate<HandlerEditor> {
    @Override
    HandlerEditor getEditor(EventStreamContext context);
}
