/*
 * Converts logger handler settings between this record and a JsonObject: a logger name expression,
 * a log level and a message expression.
 */
package com.garvozo.eventstream.config.handler;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.gson.JsonObject;

import javax.annotation.Nullable;

public record LoggerHandlerConfig(ExpressionValue name, LogLevel logLevel, ExpressionValue message) {

    private static final String NAME_KEY = "name";
    private static final String LOG_LEVEL_KEY = "logLevel";
    private static final String MESSAGE_KEY = "message";

    /**
     * A missing level falls back to DEBUG; a level outside the five enum names, including one in
     * lower case, makes LogLevel.valueOf throw IllegalArgumentException.
     */
    public static LoggerHandlerConfig fromJson(@Nullable JsonObject config) {
        return new LoggerHandlerConfig(
                ExpressionValue.fromJson(config, NAME_KEY),
                LogLevel.valueOf(JsonUtilities.readString(config, LOG_LEVEL_KEY, LogLevel.DEBUG.name())),
                ExpressionValue.fromJson(config, MESSAGE_KEY)
        );
    }

    public enum LogLevel {
        TRACE, DEBUG, INFO, WARN, ERROR
    }

    public JsonObject toJson() {
        final var config = new JsonObject();
        config.add(NAME_KEY, name.toJson());
        // Stored as the enum name so fromJson can parse it back.
        config.addProperty(LOG_LEVEL_KEY, logLevel.name());
        config.add(MESSAGE_KEY, message.toJson());
        return config;
    }

}
