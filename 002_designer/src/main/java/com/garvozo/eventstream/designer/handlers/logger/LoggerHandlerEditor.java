/*
 * Swing form for a logger handler: a name and a message, both expression values, plus a log level
 * picked from every LogLevel constant. initialize copies a parsed LoggerHandlerConfig into the
 * three widgets and leaves the defaults when the config is null. getConfig rebuilds a config from
 * the widgets and serializes it to JSON.
 */
package com.garvozo.eventstream.designer.handlers.logger;

import com.garvozo.eventstream.config.handler.LoggerHandlerConfig;
import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.HandlerEditor;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextArea;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextField;

import javax.annotation.Nonnull;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class LoggerHandlerEditor extends HandlerEditor {

    /**
     * The combo is built from the full LogLevel array, so the first constant stays selected until
     * initialize sets another.
     */
    private final JComboBox<LoggerHandlerConfig.LogLevel> logLevel =
        new JComboBox<>(LoggerHandlerConfig.LogLevel.values());
    private final ExpressionValueTextField name;
    private final ExpressionValueTextArea message;

    public LoggerHandlerEditor(EventStreamContext context) {
        name = new ExpressionValueTextField(context.functionFactory());
        message = new ExpressionValueTextArea(context.functionFactory());

        initializeUI();
    }

    private void initializeUI() {
        // "sg a" puts both columns in one size group, so the name and level fields share a width.
        // The fourth row, which holds the message area, takes the spare height.
        setLayout(
            new MigLayout(
                "ins 0, gapy 8, gapx 16, wrap 2",
                "[sg a, grow][sg a, grow]",
                "[][][][grow]"
            )
        );
        add(new JLabel("Name")); // NON-NLS
        add(new JLabel("Log Level"), "wrap 4"); // NON-NLS
        add(name, "growx");
        add(logLevel, "growx");
        add(new JLabel("Messages"), "span 2, wrap 4"); // NON-NLS
        add(message, "span 2, grow");
    }

    @Override
    public void initialize(@Nonnull EventStreamContext context, JsonObject config) {
        // A null config leaves the first log level selected and the name and message empty.
        if (config == null) {
            return;
        }

        LoggerHandlerConfig loggerConfig = LoggerHandlerConfig.fromJson(config);
        logLevel.setSelectedItem(loggerConfig.logLevel());
        message.setExpressionValue(loggerConfig.message());
        name.setExpressionValue(loggerConfig.name());
    }

    @Override
    public JsonObject getConfig() {
        // The cast assumes the combo holds only LogLevel values, which its field initializer
        // ensures.
        LoggerHandlerConfig.LogLevel level = (LoggerHandlerConfig.LogLevel) logLevel.getSelectedItem();

        return new LoggerHandlerConfig(name.getExpressionValue(), level, message.getExpressionValue()).toJson();
    }

    @Override
    public void dispose() {
        // Detaches all child components from this panel.
        removeAll();
    }
}
