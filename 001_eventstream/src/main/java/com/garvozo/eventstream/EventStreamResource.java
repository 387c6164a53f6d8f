/*
 * Converts an EventStreamConfig to and from the "config.json" entry of a resource as UTF-8 JSON
 * text. Both directions use one shared Gson that serializes EventStreamConfig through a registered
 * custom serializer, writes null fields explicitly and pretty-prints its output.
 */
package com.garvozo.eventstream;

import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.rpc.EventStreamConfigSerializer;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

public final class EventStreamResource {

    public static final ResourceType TYPE =
        new ResourceType(EventStreamModule.MODULE_ID, "event-streams");

    private static final String CONFIG_FILENAME = "config.json";

    /**
     * Because of serializeNulls, null config fields are written out as JSON null instead of being
     * omitted.
     */
    public static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(EventStreamConfig.class, EventStreamConfigSerializer.INSTANCE)
        .serializeNulls()
        .setPrettyPrinting()
        .create();

    public static EventStreamConfig configFromResource(Resource resource) {
        // A resource without "config.json" raises IllegalStateException rather than returning
        // null. The bytes are decoded as UTF-8, the same charset configToResource writes with.
        Optional<ImmutableBytes> configBytes = resource.getData(CONFIG_FILENAME);
        if (configBytes.isEmpty()) {
            throw new IllegalStateException("Missing %s.".formatted(CONFIG_FILENAME));
        }
        return GSON.fromJson(new String(configBytes.get().getBytes(), StandardCharsets.UTF_8), EventStreamConfig.class);
    }

    public static void configToResource(ResourceBuilder builder, EventStreamConfig config) {
        builder.putData(CONFIG_FILENAME, GSON.toJson(config).getBytes(StandardCharsets.UTF_8));
    }

    private EventStreamResource() {
    }
}
