// Stand-in for the host platform's TagGson: a Gson that also writes the tag system's values:
// qualified values as {value, quality, timestamp}, qualities by name, tag paths as text and
// documents as their JSON.
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

public final class TagGson {

    private TagGson() {
    }

    public static Gson create() {
        return new GsonBuilder()
            .registerTypeHierarchyAdapter(QualifiedValue.class, (JsonSerializer<QualifiedValue>) (qv, type, context) -> {
                JsonObject json = new JsonObject();
                json.add("value", context.serialize(qv.getValue()));
                json.add("quality", context.serialize(qv.getQuality()));
                json.addProperty("timestamp", qv.getTimestamp().getTime());
                return json;
            })
            .registerTypeAdapter(QualityCode.class, (JsonSerializer<QualityCode>) (quality, type, context) ->
                new JsonPrimitive(quality.getName()))
            .registerTypeHierarchyAdapter(TagPath.class, (JsonSerializer<TagPath>) (path, type, context) ->
                new JsonPrimitive(path.toStringFull()))
            .registerTypeAdapter(Document.class, (JsonSerializer<Document>) (document, type, context) ->
                document.toJsonElement())
            .create();
    }
}
