/*
 * Abstracts one tree type for the event path walk: map and array tests, key and index steps, type
 * names for errors, and leaf conversion.
 */
package com.garvozo.eventstream.gateway.expression;

import org.jetbrains.annotations.Nullable;

interface ElementExtractor<T> {
    boolean isMap(T element);

    T extractKey(T element, String key);

    String mapName();

    boolean isArray(T element);

    T extractIndex(T element, int index);

    String arrayName();

    boolean isNull(@Nullable T element);

    boolean isPrimitive(@Nullable T element);

    Object toJava(T element);
}
