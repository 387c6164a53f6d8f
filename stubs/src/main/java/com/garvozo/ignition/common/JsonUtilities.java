// Stand-in for the host platform's JsonUtilities: null-safe reads of JSON members and
// conversions between JSON trees and plain Java values.
package com.garvozo.ignition.common;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class JsonUtilities {

    private static final Gson GSON = new Gson();

    private JsonUtilities() {
    }

    private static Optional<JsonElement> member(JsonElement element, String key) {
        if (element == null || !element.isJsonObject()) {
            return Optional.empty();
        }
        JsonElement value = element.getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? Optional.empty() : Optional.of(value);
    }

    public static String readString(JsonElement element, String key, String defaultValue) {
        return member(element, key).filter(JsonElement::isJsonPrimitive).map(JsonElement::getAsString).orElse(defaultValue);
    }

    public static boolean readBoolean(JsonElement element, String key, boolean defaultValue) {
        return member(element, key).filter(JsonElement::isJsonPrimitive).map(JsonElement::getAsBoolean).orElse(defaultValue);
    }

    public static int readInteger(JsonElement element, String key, int defaultValue) {
        return member(element, key).filter(JsonElement::isJsonPrimitive).map(JsonElement::getAsInt).orElse(defaultValue);
    }

    public static Optional<JsonObject> readObject(JsonElement element, String key) {
        return member(element, key).filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject);
    }

    public static Optional<JsonArray> readArray(JsonElement element, String key) {
        return member(element, key).filter(JsonElement::isJsonArray).map(JsonElement::getAsJsonArray);
    }

    public static JsonElement javaToJson(Object value) {
        return GSON.toJsonTree(value);
    }

    /**
     * Objects become maps, arrays lists, and primitives Boolean, String or Number.
     */
    public static Object json2Java(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            element.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), json2Java(e.getValue())));
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            element.getAsJsonArray().forEach(e -> list.add(json2Java(e)));
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return primitive.getAsNumber();
        }
        return primitive.getAsString();
    }
}
