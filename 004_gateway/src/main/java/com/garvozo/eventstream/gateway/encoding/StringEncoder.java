/*
 * Converts outgoing event data to a String. Strings pass through unchanged, Jython strings are
 * unwrapped, and byte arrays are decoded with a configured charset name; anything else falls back
 * to toString. The nested factory advertises a descriptor whose default encoding property is
 * UTF-8. It builds encoders from an optional JSON config, reading the same "encoding" key that
 * createConfig writes, so a config built here round-trips through the factory's create method.
 */
package com.garvozo.eventstream.gateway.encoding;

import com.garvozo.eventstream.encoder.EncoderException;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.ignition.common.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;
import org.python.core.PyString;

public class StringEncoder implements EventStreamEncoder {
    public static final EncoderFactory FACTORY = new Factory();
    private static final String ENCODING_KEY = "encoding";

    private final String encoding;

    /**
     * When encoding is null the key is left out, which the factory's create reads back as null and
     * the constructor turns into UTF-8.
     */
    public static EventStreamEncoder.Config createConfig(@Nullable String encoding) {
        JsonObject json = new JsonObject();
        if (encoding != null) {
            json.addProperty(ENCODING_KEY, encoding);
        }
        return new EventStreamEncoder.Config("ignition.string", json);
    }

    public StringEncoder(@Nullable String encoding) {
        // After this line encoding is never null; a null argument becomes the UTF-8 charset name.
        this.encoding = encoding != null ? encoding : StandardCharsets.UTF_8.name();
    }

    @Override
    public Object encode(Object data) throws EncoderException {
        if (data instanceof String string) {
            return string;
        } else if (data instanceof PyString pyString) {
            return pyString.asString();
        } else if (data instanceof byte[] bytes) {
            try {
                // The charset is looked up by name on each call, so an unknown name surfaces only
                // here, as an EncoderException, not when the encoder is constructed.
                return new String(bytes, encoding);
            } catch (UnsupportedEncodingException e) {
                throw new EncoderException(
                    "Error when encoding byte[] to String due to unsupported encoding "
                        + encoding
                );
            }
        }

        return data.toString();
    }

    private static final class Factory implements EncoderFactory {
        private static final EventStreamEncoder.Descriptor DESCRIPTOR;

        static {
            JsonObject props = new JsonObject();
            props.addProperty(ENCODING_KEY, StandardCharsets.UTF_8.name());
            DESCRIPTOR =
                new EventStreamEncoder.Descriptor("ignition.string", "String", props);
        }

        @Override
        public EventStreamEncoder.Descriptor getDescriptor() {
            return DESCRIPTOR;
        }

        @Override
        public EventStreamEncoder create(@Nullable JsonObject config) {
            // A null config, or one without the key, yields null and so the UTF-8 default.
            String encoding = config != null && config.has(ENCODING_KEY)
                ? config.get(ENCODING_KEY).getAsString()
                : null;
            return new StringEncoder(encoding);
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }
    }
}
