/*
 * Converts many input kinds into a Gson JSON element. JSON objects pass through, text and bytes
 * are parsed, Python dicts and Java maps are converted, and a QualifiedValue becomes a small
 * object holding its value, quality and timestamp. The charset for byte input comes from config
 * and falls back to UTF-8. The Factory reads that charset from the optional encoding key and
 * records JsonObject as the output type, while DEFAULT offers a ready UTF-8 instance.
 */
package com.garvozo.eventstream.gateway.encoding;

import com.garvozo.eventstream.encoder.EncoderException;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.script.abc.AbstractJythonMap;
import com.garvozo.ignition.common.tags.config.TagGson;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nullable;

import org.python.core.AbstractDict;

public class JsonObjectEncoder implements EventStreamEncoder {

    private static final String ENCODING_KEY = "encoding";

    private static final Gson GSON = TagGson.create();

    public static final EncoderFactory FACTORY = new Factory();

    public static final EventStreamEncoder DEFAULT = new JsonObjectEncoder(null);

    /**
     * A null encoding yields a config with no JSON at all, which the factory treats as UTF-8.
     */
    public static EventStreamEncoder.Config config(@Nullable String encoding) {
        if (encoding != null) {
            JsonObject json = new JsonObject();
            json.addProperty(ENCODING_KEY, encoding);
            return new Config("ignition.jsonObject", json);
        }

        return new Config("ignition.jsonObject", null);
    }

    private final String encoding;

    public JsonObjectEncoder(@Nullable String encoding) {
        this.encoding = (encoding != null) ? encoding : StandardCharsets.UTF_8.name();
    }

    @Override
    public Object encode(Object data) throws EncoderException {
        if (data instanceof JsonObject json) {
            // Returned as the same object, not a copy.
            return json;
        }
        if (data instanceof String string) {
            // The tag-aware Gson parses the text directly, and parse errors are not wrapped here.
            return GSON.fromJson(string, JsonObject.class);
        }
        if (data instanceof byte[] bytes) {
            try {
                // Bytes are decoded with the configured charset before parsing; an unknown charset
                // name surfaces as an EncoderException.
                return GSON.fromJson(new String(bytes, encoding), JsonObject.class);
            } catch (UnsupportedEncodingException e) {
                throw new EncoderException(
                    "Error when encoding byte[] to JsonObject due to unsupported encoding " + encoding
                );
            }
        }
        if (data instanceof AbstractDict dict) {
            // Failures in Python dict conversion are wrapped as an EncoderException naming the
            // dict and the target type.
            try {
                return TypeUtilities.pyToGson(dict);
            } catch (Exception ex) {
                throw EncoderException.error(
                    dict, JsonObject.class, ex
                );
            }
        }
        if (data instanceof AbstractJythonMap pyMap) {
            return TypeUtilities.pyToGson(pyMap);
        }
        if (data instanceof Document document) {
            return document.toJsonElement();
        }
        if (data instanceof Map<?, ?> map) {
            // Maps are serialized into a JSON tree through the same Gson.
            return GSON.toJsonTree(map, Map.class);
        }
        if (data instanceof QualifiedValue qv) {
            JsonObject json = new JsonObject();
            // Builds three fields: the value as a JSON tree, the quality's name, and the
            // timestamp's getTime() number.
            json.add("value", GSON.toJsonTree(qv.getValue()));
            json.addProperty("quality", qv.getQuality().getName());
            json.addProperty("timestamp", qv.getTimestamp().getTime());

            return json;
        }

        // Anything else goes through the generic Java-to-JSON conversion.
        try {
            return JsonUtilities.javaToJson(data);
        } catch (Exception ex) {
            throw EncoderException.error(data, JsonObject.class, ex);
        }
    }

    private static final class Factory implements EncoderFactory {

        private static final EventStreamEncoder.Descriptor DESCRIPTOR;

        static {
            JsonObject props = new JsonObject();
            props.addProperty(ENCODING_KEY, StandardCharsets.UTF_8.name());
            DESCRIPTOR = new EventStreamEncoder.Descriptor(
                "ignition.jsonObject",
                "JsonObject",
                props
            );
        }

        @Override
        public Descriptor getDescriptor() {
            return DESCRIPTOR;
        }

        @Override
        public EventStreamEncoder create(@org.jetbrains.annotations.Nullable JsonObject config) {
            // A missing config or key leaves encoding null, which the constructor turns into
            // UTF-8.
            String encoding = (config != null && config.has(ENCODING_KEY)) ? config.get(ENCODING_KEY).getAsString() : null;
            return new JsonObjectEncoder(encoding);
        }

        @Override
        public Class<?> getType() {
            // Registers this factory under JsonObject.class in the registry's type map.
            return JsonObject.class;
        }
    }
}
