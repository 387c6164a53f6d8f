/*
 * Wraps an arbitrary event value together with a string-keyed metadata map that is fixed once
 * built. Callers either wrap a raw value with from(), which passes an existing EventPayload
 * through unchanged and otherwise attaches an empty map, or use builder(), whose MetadataBuilder
 * is filled through Consumer callbacks before build() freezes it. replacePayload swaps only the
 * value and keeps the same metadata map.
 */
package com.garvozo.eventstream;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public final class EventPayload {

    private final Object data;
    private final Map<String, Object> metadata;

    /**
     * An argument that is already an EventPayload is returned as is, so wrapping twice never
     * nests. Unlike build(), a null value is accepted here.
     */
    public static EventPayload from(Object data) {
        if (data instanceof EventPayload) {
            return (EventPayload) data;
        }
        return new EventPayload(data, Collections.emptyMap());
    }

    public static Builder builder(Object payload) {
        return new Builder(payload);
    }

    private EventPayload(Object data, Map<String, Object> metadata) {
        this.data = data;
        this.metadata = metadata;
    }

    public Object getData() {
        return data;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * The metadata map is shared with the new instance rather than copied. Every construction path
     * passes either Collections.emptyMap() or a MetadataBuilder.build() result, so that map is
     * never mutated.
     */
    public EventPayload replacePayload(Object data) {
        return new EventPayload(data, metadata);
    }

    public static class Builder {

        private final Object payload;
        private final MetadataBuilder metadataBuilder = new MetadataBuilder();

        private Builder(Object payload) {
            this.payload = payload;
        }

        /**
         * Repeated calls fill the same MetadataBuilder, so a key added again in a later call
         * overwrites the earlier value.
         */
        public Builder withMetadata(Consumer<MetadataBuilder> builder) {
            builder.accept(metadataBuilder);
            return this;
        }

        public EventPayload build() {
            // The null check runs here rather than in builder(), so a null payload only fails when
            // build() is called.
            Objects.requireNonNull(payload, "payload can't be null");
            return new EventPayload(payload, metadataBuilder.build());
        }
    }

    public static class MetadataBuilder {

        /**
         * HashMap.put keeps the last value for a duplicate key, so across every add overload the
         * final call for a key wins.
         */
        private final Map<String, Object> metadata = new HashMap<>();

        public MetadataBuilder add(String key, boolean value) {
            metadata.put(key, value);
            return this;
        }

        /**
         * The array reference is stored as given. build() copies the map entries, not the array
         * contents, so later changes the caller makes to the array stay visible.
         */
        public MetadataBuilder add(String key, boolean[] values) {
            metadata.put(key, values);
            return this;
        }

        public MetadataBuilder add(String key, String value) {
            metadata.put(key, value);
            return this;
        }

        public MetadataBuilder add(String key, String[] values) {
            metadata.put(key, values);
            return this;
        }

        public MetadataBuilder add(String key, int value) {
            metadata.put(key, value);
            return this;
        }

        public MetadataBuilder add(String key, int[] values) {
            metadata.put(key, values);
            return this;
        }

        public MetadataBuilder add(String key, long value) {
            metadata.put(key, value);
            return this;
        }

        public MetadataBuilder add(String key, long[] values) {
            metadata.put(key, values);
            return this;
        }

        public MetadataBuilder add(String key, byte[] bytes) {
            metadata.put(key, bytes);
            return this;
        }

        /**
         * The nested builder is built at this moment, so changes made to it after this call never
         * reach this map.
         */
        public MetadataBuilder add(String key, MetadataBuilder builder) {
            metadata.put(key, builder.build());
            return this;
        }

        public MetadataBuilder add(String key, Consumer<MetadataBuilder> applyBuilder) {
            var builder = new MetadataBuilder();
            applyBuilder.accept(builder);
            metadata.put(key, builder.build());
            return this;
        }

        /**
         * An empty builder yields the shared empty map. Otherwise the entries go into a Guava
         * ImmutableMap, which throws NullPointerException if any key or value is null, for example
         * after add("k", (String) null).
         */
        private Map<String, Object> build() {
            if (metadata.isEmpty()) {
                return Collections.emptyMap();
            }
            return ImmutableMap.copyOf(metadata);
        }
    }
}
