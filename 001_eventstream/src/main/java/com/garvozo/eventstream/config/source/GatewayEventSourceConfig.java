package com.garvozo.eventstream.config.source;

import com.garvozo.ignition.common.gson.JsonObject;

/**
 * Config json representation. This config currently has no configurable properties.
 */
public record GatewayEventSourceConfig(
        String project,
        String path
) {
    /**
     * Always returns an empty object; project and path are never written.
     */
    public JsonObject toJson() {
        var json = new JsonObject();
        // NOP
        return json;
    }
}
