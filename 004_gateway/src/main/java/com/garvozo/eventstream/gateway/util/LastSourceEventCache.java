/*
 * Stores the latest value per event stream in a concurrent map under the lowercased key, so
 * lookups ignore case in project and path.
 */
package com.garvozo.eventstream.gateway.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class LastSourceEventCache {

    private final Map<EventStreamKey, Object> cache = new ConcurrentHashMap<>();

    public void setLastValue(EventStreamKey key, Object value) {
        // ConcurrentHashMap rejects null values, so a null value throws here.
        cache.put(key.lowercase(), value);
    }

    public @Nullable Object getLastValue(EventStreamKey key) {
        return cache.get(key.lowercase());
    }
}
