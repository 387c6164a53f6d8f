/*
 * Designer delegate for the source type "ignition.gatewayEvent", which offers no settings to edit.
 * Its editor shows only a "Not Configurable" message. It keeps the JSON object it was initialized
 * with and returns that same object from getConfig, so the stored configuration passes through
 * unchanged.
 */
package com.garvozo.eventstream.designer.sources;

import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.source.EventStreamSourceDesignDelegate;
import com.garvozo.eventstream.designer.api.source.SourceEditor;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.gui.MessagePanel;

import java.awt.BorderLayout;

public class EventListenerSourceDesignDelegate implements EventStreamSourceDesignDelegate {

    @Override
    public String getType() {
        return "ignition.gatewayEvent";
    }

    @Override
    public SourceEditor getEditor(EventStreamContext context) {
        return new EventListenerSourceEditor();
    }

    static class EventListenerSourceEditor extends SourceEditor {
        /**
         * Null until initialize runs, so getConfig returns null before then.
         */
        private JsonObject config;

        public EventListenerSourceEditor() {
            var messagePanel = new MessagePanel("Not Configurable", null);
            this.setLayout(new BorderLayout());
            this.add(messagePanel, BorderLayout.CENTER);
        }

        @Override
        public void initialize(EventStreamContext context, JsonObject config) {
            this.config = config;
        }

        @Override
        public JsonObject getConfig() {
            return config;
        }

        /**
         * No bindings or listeners are created, so there is nothing to release.
         */
        @Override
        public void dispose() {
            // do nothing.
        }
    }
}
