/*
 * Holds a path string and a batch size and converts them to and from a JSON object with the keys
 * filePath and batchSize.
 */
package com.garvozo.eventstream.config.source;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

public record FileSourceConfig(
    String filePath,
    int batchSize
) {
    private static final String KEY_FILE_PATH = "filePath";
    private static final String KEY_BATCH_SIZE = "batchSize";

    public JsonObject toJson() {
        var json = new JsonObject();

        json.addProperty(KEY_FILE_PATH, filePath);
        json.addProperty(KEY_BATCH_SIZE, batchSize);

        return json;
    }

    /**
     * Each key is read with a default, so an absent filePath becomes an empty string and an absent
     * batchSize becomes 10.
     */
    public static FileSourceConfig fromJson(@Nullable JsonObject config) {
        return new FileSourceConfig(
            JsonUtilities.readString(config, KEY_FILE_PATH, ""),
            JsonUtilities.readInteger(config, KEY_BATCH_SIZE, 10)
        );
    }
}
