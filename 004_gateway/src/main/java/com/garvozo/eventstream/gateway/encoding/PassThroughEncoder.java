/*
 * Returns every input unchanged. The factory ignores config, always hands out the one shared
 * instance, and maps to Object.class, so factoryByType(Object.class) finds it.
 */
package com.garvozo.eventstream.gateway.encoding;

import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.ignition.common.gson.JsonObject;

import javax.annotation.Nullable;

public class PassThroughEncoder implements EventStreamEncoder {

    public static final PassThroughEncoder INSTANCE = new PassThroughEncoder();

    /**
     * Shared by config() and the descriptor so both use the same id.
     */
    public static final String ID = "ignition.passThrough";

    public static final EncoderFactory FACTORY = new Factory();

    public static EventStreamEncoder.Config config() {
        return new Config(ID, null);
    }

    private PassThroughEncoder() {
    }

    @Override
    public Object encode(Object data) {

        // No copy or check is made, so null and mutable objects go through as given.
        return data;
    }

    public static final class Factory implements EncoderFactory {

        private static final EventStreamEncoder.Descriptor DESCRIPTOR = new EventStreamEncoder.Descriptor(
            ID,
            "PassThrough",
            new JsonObject()
        );

        @Override
        public Descriptor getDescriptor() {

            return DESCRIPTOR;
        }

        @Override
        public EventStreamEncoder create(@Nullable JsonObject config) {

            return INSTANCE;
        }

        @Override
        public Class<?> getType() {

            return Object.class;
        }
    }
}
