/*
 * Builds encoders from optional JSON config and names the Java type they produce; its registry id
 * is the descriptor's type.
 */
package com.garvozo.eventstream.gateway.encoding;

import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.eventstream.gateway.api.EventStreamRegistry;
import com.garvozo.ignition.common.gson.JsonObject;

import javax.annotation.Nullable;

public interface EncoderFactory extends EventStreamRegistry.Item {
    @Override
    default String getTypeId() {
        return getDescriptor().type();
    }

    EventStreamEncoder.Descriptor getDescriptor();

    EventStreamEncoder create(@Nullable JsonObject config);

    Class<?> getType();

    /**
     * Every factory counts as public unless it overrides this.
     */
    default boolean isPublic() {
        return true;
    }

}
