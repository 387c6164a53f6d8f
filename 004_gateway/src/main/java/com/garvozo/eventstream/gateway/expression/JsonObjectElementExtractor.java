/*
 * Adapts JSON elements for the event data walk: objects count as maps, arrays as arrays, and a
 * missing member or a JSON null counts as null, which ends the walk.
 */
package com.garvozo.eventstream.gateway.expression;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonElement;

import org.jetbrains.annotations.Nullable;

class JsonObjectElementExtractor implements ElementExtractor<JsonElement> {
    @Override
    public boolean isMap(JsonElement element) {
        return element.isJsonObject();
    }

    @Override
    public JsonElement extractKey(JsonElement element, String key) {
        // A missing member gives null, which the walk reports as a missing element.
        return element.getAsJsonObject().get(key);
    }

    @Override
    public String mapName() {
        return "JsonObject";
    }

    @Override
    public boolean isArray(JsonElement element) {
        return element.isJsonArray();
    }

    @Override
    public JsonElement extractIndex(JsonElement element, int index) {
        return element.getAsJsonArray().get(index);
    }

    @Override
    public String arrayName() {
        return "JsonArray";
    }

    @Override
    public boolean isNull(@Nullable JsonElement element) {
        return element == null || element.isJsonNull();
    }

    @Override
    public boolean isPrimitive(@Nullable JsonElement element) {
        // Null counts as primitive, so it reaches toJava instead of being returned as a JSON tree.
        if (isNull(element)) {
            return true;
        } else {
            return element == null || element.isJsonPrimitive();
        }
    }

    @Override
    public Object toJava(JsonElement element) {
        // JSON null becomes Java null before the general conversion.
        if (element.isJsonNull()) {
            return null;
        }
        return JsonUtilities.json2Java(element);
    }
}
