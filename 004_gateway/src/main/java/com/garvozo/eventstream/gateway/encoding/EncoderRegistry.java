/*
 * Extends the id-keyed registry with a second map from each factory's output type to that factory,
 * filled by the overridden register.
 */
package com.garvozo.eventstream.gateway.encoding;

import com.garvozo.eventstream.gateway.api.EventStreamRegistry;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class EncoderRegistry extends EventStreamRegistry<EncoderFactory> {

    private final Map<Class<?>, EncoderFactory> classEncoderMap = new HashMap<>();

    /**
     * The built-in encoders are registered up front, so their ids are taken from the start.
     */
    public EncoderRegistry() {
        register(ByteArrayEncoder.FACTORY);
        register(JsonObjectEncoder.FACTORY);
        register(StringEncoder.FACTORY);
        register(PyDictionaryEncoder.FACTORY);
        register(SparkplugBEncoder.FACTORY);
        register(PassThroughEncoder.FACTORY);
    }

    @Override
    public void register(EncoderFactory factory) {
        // Base registration runs first, so a duplicate id throws before the type map changes. A
        // later factory whose type is already mapped replaces the earlier one there.
        super.register(factory);
        classEncoderMap.put(factory.getType(), factory);
    }

    public @Nullable EncoderFactory factoryByType(Class<?> clazz) {
        // Looks up the exact class only: factoryByType(byte[].class) returns the ByteArrayEncoder
        // factory, but a subclass of a mapped type finds nothing.
        return classEncoderMap.get(clazz);
    }
}
