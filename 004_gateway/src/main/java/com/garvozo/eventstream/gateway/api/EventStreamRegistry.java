/*
 * Keeps factories in a map keyed by type id and guards every access with the registry's own
 * monitor, so registration, lookup and listing can run from several threads.
 */
package com.garvozo.eventstream.gateway.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class EventStreamRegistry<T extends EventStreamRegistry.Item> {

    private final Map<String, T> factories = new HashMap<>();

    public EventStreamRegistry() {

    }

    public void register(T factory) {
        synchronized (this) {
            String type = factory.getTypeId();

            // A duplicate id throws instead of replacing the first entry, so a second factory with
            // the same id never takes effect.
            if (factories.containsKey(type)) {
                throw new IllegalArgumentException(
                    "Type already registered for '%s'".formatted(type)
                );
            }

            factories.putIfAbsent(type, factory);
        }
    }

    public void unregister(String typeId) {
        synchronized (this) {
            factories.remove(typeId);
        }
    }

    public void unregister(T factory) {
        unregister(factory.getTypeId());
    }

    public @Nullable T get(String type) {
        synchronized (this) {
            return factories.get(type);
        }
    }

    public List<T> getAll() {
        synchronized (this) {
            // Returns a copy, so callers can iterate while others register or unregister.
            return new ArrayList<>(factories.values());
        }
    }

    public interface Item {
        String getTypeId();
    }
}
