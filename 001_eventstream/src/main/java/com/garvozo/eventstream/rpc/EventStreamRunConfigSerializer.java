/*
 * Gson adapter that maps EventStreamRunConfig to and from JSON by handing the whole object to a
 * private, plain Gson instance that uses reflective field mapping. That instance has no adapter
 * for EventStreamRunConfig, so the calls do not come back into this adapter.
 */
package com.garvozo.eventstream.rpc;

import com.garvozo.eventstream.EventStreamRunConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

public class EventStreamRunConfigSerializer implements JsonSerializer<EventStreamRunConfig>, JsonDeserializer<EventStreamRunConfig> {

    /**
     * Created once per adapter in the constructor and used in both directions; it has no
     * registered adapters, so nested fields also use default reflective mapping.
     */
    private final Gson gson;

    public EventStreamRunConfigSerializer() {
        gson = new GsonBuilder().create();
    }

    @Override
    public JsonElement serialize(EventStreamRunConfig config, Type type, JsonSerializationContext context) {
        // The incoming context is not used, so adapters registered on the calling serializer do
        // not apply inside EventStreamRunConfig.
        return gson.toJsonTree(config);
    }

    @Override
    public EventStreamRunConfig deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        return gson.fromJson(element, EventStreamRunConfig.class);
    }
}
