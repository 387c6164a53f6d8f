/*
 * Holds a data string tagged with one of three Encoding constants, and maps both to and from a
 * JSON object keyed data and encoding, with the enum stored by its constant name.
 */
package com.garvozo.eventstream.config.source;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;

import javax.annotation.Nullable;

public record SuppliedSourceConfig(
    String data,
    Encoding encoding
) {
    private static final String DATA_KEY = "data";
    private static final String ENCODING_KEY = "encoding";

    public enum Encoding {
        STRING,
        BASE_64,
        JSON_OBJECT
    }

    /**
     * An absent encoding defaults to STRING; a present value that matches no constant name
     * exactly, such as a lowercase one, makes Encoding.valueOf throw IllegalArgumentException.
     */
    public static SuppliedSourceConfig fromJson(@Nullable JsonObject config) {
        return new SuppliedSourceConfig(
            JsonUtilities.readString(config, DATA_KEY, ""),
            Encoding.valueOf(JsonUtilities.readString(config, ENCODING_KEY, Encoding.STRING.name()))
        );
    }

    public JsonObject toJson() {
        var json = new JsonObject();
        json.addProperty(DATA_KEY, data);
        json.addProperty(ENCODING_KEY, encoding.name());
        return json;
    }
}
