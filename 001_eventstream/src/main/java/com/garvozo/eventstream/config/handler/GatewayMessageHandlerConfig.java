/*
 * Converts gateway message handler settings between this record and a JsonObject. Project, message
 * handler and payload are expressions; properties are key and expression pairs stored as an array
 * of objects with key and value entries, written by Property.toJson and read back by
 * Property.fromJson.
 */
package com.garvozo.eventstream.config.handler;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public record GatewayMessageHandlerConfig(
        ExpressionValue project,
        ExpressionValue messageHandler,
        ExpressionValue payload,
        List<Property> properties
) {

    // keys
    private static final String PROJECT_KEY = "project";
    private static final String MESSAGE_HANDLER = "messageHandler";
    private static final String PAYLOAD_KEY = "payload";
    private static final String PROPERTIES_KEY = "properties";
    private static final String PROPERTY_KEY = "key";
    private static final String PROPERTY_VALUE = "value";

    /**
     * A missing properties array falls back to an empty JsonArray, so properties is then an empty
     * list rather than null.
     */
    public static GatewayMessageHandlerConfig fromJson(@Nullable JsonObject json) {
        return new GatewayMessageHandlerConfig(
                ExpressionValue.fromJson(json, PROJECT_KEY),
                ExpressionValue.fromJson(json, MESSAGE_HANDLER),
                ExpressionValue.fromJson(json, PAYLOAD_KEY),
                Property.fromJson(JsonUtilities.readArray(json, PROPERTIES_KEY).orElse(new JsonArray()))
        );
    }

    public JsonObject toJson() {
        final var config = new JsonObject();
        config.add(PROJECT_KEY, project.toJson());
        config.add(MESSAGE_HANDLER, messageHandler.toJson());
        config.add(PAYLOAD_KEY, payload.toJson());
        config.add(PROPERTIES_KEY, Property.toJson(properties));
        return config;
    }

    /**
     * Both static methods work on whole lists; toJson builds a new array and fromJson a new
     * mutable ArrayList.
     */
    public record Property(String key, ExpressionValue value) {


        /**
         * Writes one object per property in list order, so an empty list gives an empty array.
         */
        public static JsonArray toJson(List<Property> properties) {
            final var jsonArray = new JsonArray();
            for (var property : properties) {
                var json = new JsonObject();
                json.addProperty(PROPERTY_KEY, property.key);
                // property.value must be non-null, or this throws a NullPointerException.
                json.add(PROPERTY_VALUE, property.value.toJson());
                jsonArray.add(json);
            }
            return jsonArray;
        }

        /**
         * Reads each element's key, empty if missing, and its value expression, keeping array
         * order.
         */
        public static List<Property> fromJson(JsonArray array) {
            final var properties = new ArrayList<Property>();
            array.forEach(
                    element -> properties.add(
                            new Property(
                                    JsonUtilities.readString(element, PROPERTY_KEY, ""),
                                    ExpressionValue.fromJson(element, PROPERTY_VALUE)
                            )
                    )
            );
            return properties;
        }

    }

}
