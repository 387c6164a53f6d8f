/*
 * Converts EventStreamConfig to and from JSON through the shared GSON instance, which carries
 * custom adapters for the source, handler and encoder sub-configs. The outer serialize and
 * deserialize hand the whole object to GSON, which maps it by reflection and calls the nested
 * adapters when it reaches those field types. Each nested adapter writes a fixed set of keys and
 * reads them back with defaults, passing the free-form config or properties object through as a
 * raw JsonObject. EventStreamRpc registers the INSTANCE singleton for EventStreamConfig.
 */
package com.garvozo.eventstream.rpc;

import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.config.SourceConfig;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

public class EventStreamConfigSerializer implements JsonSerializer<EventStreamConfig>, JsonDeserializer<EventStreamConfig> {
	public static final EventStreamConfigSerializer INSTANCE = new EventStreamConfigSerializer();

    /**
     * GSON registers no adapter for EventStreamConfig itself, so delegating to it from this
     * adapter uses reflective mapping and does not come back here. With serializeNulls, null
     * fields are written out as null instead of being left out.
     */
    public static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(SourceConfig.class, new SourceConfigSerializer())
        .registerTypeAdapter(HandlerConfig.class, new HandlerConfigSerializer())
        .registerTypeAdapter(EventStreamEncoder.Config.class, new EncoderConfigSerializer())
        .serializeNulls()
        .create();

	private EventStreamConfigSerializer() {}

	/**
	 * The incoming context is ignored; the work goes to GSON so that its nested adapters apply.
	 */
	@Override
	public JsonElement serialize(EventStreamConfig config, Type type, JsonSerializationContext context) {
		return GSON.toJsonTree(config);
	}

	@Override
	public EventStreamConfig deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
		return GSON.fromJson(element, EventStreamConfig.class);
	}

    private static class HandlerConfigSerializer implements JsonSerializer<HandlerConfig>, JsonDeserializer<HandlerConfig> {
        @Override
        public JsonElement serialize(HandlerConfig config, Type type, JsonSerializationContext context) {
            var json = new JsonObject();
            json.addProperty("enabled", config.enabled());
            json.addProperty("type", config.type());
            // config and failureStrategy go through the context so that any adapter registered for
            // their types is used.
            json.add("config", context.serialize(config.config()));
            json.add("failureStrategy", context.serialize(config.failureStrategy()));
            return json;
        }

        @Override
        public HandlerConfig deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Defaults: enabled is true, type is an empty string, config is null and
            // failureStrategy is FailureConfig.ABORT when the key is absent. A present
            // failureStrategy object is passed back to the context to be deserialized as
            // FailureConfig.
            return new HandlerConfig(
                JsonUtilities.readBoolean(element, "enabled", true),
                JsonUtilities.readString(element, "type", ""),
                JsonUtilities.readObject(element, "config").orElse(null),
                JsonUtilities.readObject(element, "failureStrategy")
                    .map(json -> context.<HandlerConfig.FailureConfig>deserialize(json, HandlerConfig.FailureConfig.class))
                    .orElse(HandlerConfig.FailureConfig.ABORT)
            );
        }
    }

    private static class SourceConfigSerializer implements JsonSerializer<SourceConfig>, JsonDeserializer<SourceConfig> {
        @Override
        public JsonElement serialize(SourceConfig config, Type type, JsonSerializationContext context) {
            var json = new JsonObject();
            json.addProperty("type", config.type());
            json.add("config", context.serialize(config.config()));
            return json;
        }

        @Override
        public SourceConfig deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            // A missing type reads as an empty string and a missing config as null, matching the
            // two keys that serialize writes.
            return new SourceConfig(
                JsonUtilities.readString(element, "type", ""),
                JsonUtilities.readObject(element, "config").orElse(null)
            );
        }
    }

	private static class EncoderConfigSerializer implements JsonSerializer<EventStreamEncoder.Config>, JsonDeserializer<EventStreamEncoder.Config> {

		@Override
		public EventStreamEncoder.Config deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
			// Unlike the other readers, this one requires type: a missing key makes get return
			// null and getAsString then throws, and an element that is not an object fails at
			// getAsJsonObject.
			return new EventStreamEncoder.Config(
					jsonElement.getAsJsonObject().get("type").getAsString(),
					JsonUtilities.readObject(jsonElement, "properties").orElse(null)
			);
		}

		@Override
		public JsonElement serialize(EventStreamEncoder.Config config, Type type, JsonSerializationContext jsonSerializationContext) {
			JsonObject json = new JsonObject();
			json.addProperty("type", config.type());
			// Null properties pass through the context and end up in the output as a JSON null.
			json.add("properties", jsonSerializationContext.serialize(config.properties()));
			return json;
		}
	}
}
