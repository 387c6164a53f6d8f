// Stand-in for the host platform's ExpressionValue: a field that holds either a static value or
// the text of an expression, stored in JSON as {"type": ..., "data": ...}.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.JsonUtilities;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public record ExpressionValue(String data, Type type) {

    private static final String DATA_KEY = "data";
    private static final String TYPE_KEY = "type";

    public enum Type {
        STATIC, EXPRESSION
    }

    public static ExpressionValue staticField(String data) {
        return new ExpressionValue(data, Type.STATIC);
    }

    public static ExpressionValue expressionField(String data) {
        return new ExpressionValue(data, Type.EXPRESSION);
    }

    /**
     * Reads the member key of the given object; an absent member is an empty static field.
     */
    public static ExpressionValue fromJson(JsonElement json, String key) {
        return JsonUtilities.readObject(json, key)
            .map(field -> new ExpressionValue(
                JsonUtilities.readString(field, DATA_KEY, ""),
                Type.valueOf(JsonUtilities.readString(field, TYPE_KEY, Type.STATIC.name()))))
            .orElse(staticField(""));
    }

    public JsonObject toJson() {
        var json = new JsonObject();
        json.addProperty(TYPE_KEY, type.name());
        json.addProperty(DATA_KEY, data);
        return json;
    }

    public boolean isBlank() {
        return data == null || data.isBlank();
    }

    public boolean isNotBlank() {
        return !isBlank();
    }
}
