/*
 * Holds a script handler's user code, stored under one JSON key, and joins it to the function
 * definition built from METHOD_DESCRIPTOR.
 */
package com.garvozo.eventstream.config.handler;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;

import javax.annotation.Nullable;

public record ScriptHandlerConfig(String userCode) {

    private static final String USER_CODE_KEY = "userCode";

    public static ScriptHandlerConfig fromJson(@Nullable JsonObject config) {
        return new ScriptHandlerConfig(
                JsonUtilities.readString(config, USER_CODE_KEY, "")
        );
    }

    /**
     * No separator is inserted, so the user code follows whatever buildDef returns directly.
     */
    public String compileCode() {
        return "%s%s".formatted(METHOD_DESCRIPTOR.buildDef(), userCode);
    }

    public JsonObject toJson() {
        final var config = new JsonObject();
        config.addProperty(USER_CODE_KEY, userCode);
        return config;
    }

    /**
     * Describes onEventsReceived with an events list and a state dictionary as its parameters.
     */
    public static ExtensionFunctionDescriptor METHOD_DESCRIPTOR = new ExtensionFunctionDescriptor.Builder("onEventsReceived")
            .description("Receives a list of events when a batch is ready")
            .param("events", "List of events", TypeDescriptor.List)
            .param("state", "State dictionary", TypeDescriptor.Dictionary)
            .build();

}
