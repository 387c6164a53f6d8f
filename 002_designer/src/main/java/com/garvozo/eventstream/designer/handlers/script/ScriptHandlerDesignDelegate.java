/*
 * Pairs the type key "ignition.script" with the script editor. The context is not passed on
 * because ScriptHandlerEditor takes no arguments, and each call builds a new editor.
 */
package com.garvozo.eventstream.designer.handlers.script;

import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.EventStreamHandlerDesignDelegate;
import com.garvozo.eventstream.designer.api.handler.HandlerEditor;

public class ScriptHandlerDesignDelegate implements EventStreamHandlerDesignDelegate {

    @Override
    public String getType() {
        return "ignition.script";
    }

    @Override
    public HandlerEditor getEditor(EventStreamContext context) {
        return new ScriptHandlerEditor();
    }
}
