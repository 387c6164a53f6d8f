/*
 * Stands in for a handler editor that could not be created: it shows only an error message and
 * carries the handler's JSON configuration so it can be returned as is.
 */
package com.garvozo.eventstream.designer.ui.view.handler;

import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.HandlerEditor;
import com.garvozo.ignition.common.gson.JsonObject;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * Editor implementation presented to the user if a suitable {@link HandlerEditor} could not be obtained.
 */
public class ErrorHandlerEditor extends HandlerEditor {

    private JsonObject config;

    public ErrorHandlerEditor(String errorMessage, JsonObject config) {
        setLayout(new BorderLayout());
        final var errorLabel = new JLabel();
        add(errorLabel, BorderLayout.CENTER);
        errorLabel.setText(errorMessage);
        this.config = config;
    }

    @Override
    public void initialize(EventStreamContext eventStreamContext, JsonObject json) {
        // Replaces the constructor's config, so getConfig returns whatever was passed last,
        // unmodified.
        this.config = json;
    }

    @Override
    public JsonObject getConfig() {
        return this.config;
    }
}
