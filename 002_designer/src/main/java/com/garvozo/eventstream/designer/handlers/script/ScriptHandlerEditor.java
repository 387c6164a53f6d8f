/*
 * Editor for a script handler, wrapping a code panel set up with the GATEWAY_HINTS and the method
 * descriptor from ScriptHandlerConfig. initialize loads the stored user code into the panel.
 * getConfig wraps the current script text in a new ScriptHandlerConfig and serializes it to JSON.
 */
package com.garvozo.eventstream.designer.handlers.script;

import com.garvozo.eventstream.config.handler.ScriptHandlerConfig;
import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.HandlerEditor;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;

import javax.annotation.Nonnull;

import net.miginfocom.swing.MigLayout;

public class ScriptHandlerEditor extends HandlerEditor {

    /**
     * A field initializer builds this before the constructor body runs. createCodeEditor reads
     * only static constants, so it does not depend on any other field.
     */
    private final ExtensionFunctionPanel codeEditor = createCodeEditor();

    public ScriptHandlerEditor() {
        initializeUI();
    }

    private void initializeUI() {
        // A single column fills the width, and its one row grows and is followed by a 16px gap.
        setLayout(new MigLayout("ins 0, wrap, fillx", "[fill]", "[grow]16"));
        add(codeEditor, "grow");
    }

    private ExtensionFunctionPanel createCodeEditor() {
        ExtensionFunctionPanel editor = new ExtensionFunctionPanel(
            ExtensionFunctionPanel.GATEWAY_HINTS
        );
        editor.setScriptHeaderFont(
            ExtensionFunctionPanel.SCRIPT_HEADER_FONT
        );
        editor.setDescriptor(ScriptHandlerConfig.METHOD_DESCRIPTOR);
        return editor;
    }

    @Override
    public void initialize(@Nonnull EventStreamContext context, JsonObject config) {
        // A null config leaves the panel's initial script untouched.
        if (config == null) {
            return;
        }
        ScriptHandlerConfig scriptConfig = ScriptHandlerConfig.fromJson(config);
        codeEditor.setUserScript(scriptConfig.userCode());
    }

    @Override
    public JsonObject getConfig() {
        String userCode = codeEditor.getUserScript();
        return new ScriptHandlerConfig(userCode).toJson();
    }

    @Override
    public void dispose() {
        removeAll();
    }
}
