/*
 * Lets expressions walk an event's metadata as nested Java maps with no arrays: keys are looked up
 * with Map.get, index access is refused, and values pass through unchanged. Anything that is not a
 * Map, including null, counts as a primitive.
 */
package com.garvozo.eventstream.gateway.expression;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Provides access to an event's metadata data structure using expressions.
 */
public class MetadataElementExtractor implements ElementExtractor<Object> {

    @Override
    public boolean isMap(Object element) {
        return element instanceof Map;
    }

    @Override
    public Object extractKey(Object element, String key) {
        // The cast is unchecked, so a non-map element throws ClassCastException here; a missing
        // key yields null.
        return ((Map<?, ?>) element).get(key);
    }

    @Override
    public String mapName() {
        return "Map";
    }

    @Override
    public boolean isArray(Object element) {
        // Metadata is never an array
        return false;
    }

    @Override
    public Object extractIndex(Object element, int index) {
        throw new IllegalStateException("Not supported.");
    }

    @Override
    public String arrayName() {
        return "Array";
    }

    @Override
    public boolean isNull(@Nullable Object element) {
        return element == null;
    }

    @Override
    public boolean isPrimitive(@Nullable Object element) {
        return !isMap(element);
    }

    @Override
    public Object toJava(Object element) {
        return element;
    }
}
