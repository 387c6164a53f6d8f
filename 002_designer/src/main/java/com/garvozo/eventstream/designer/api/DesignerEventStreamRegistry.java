/*
 * Keeps a map from type string to an info object built from each registered delegate by a mapping
 * function that the subclass supplies. Every access to that map synchronizes on the registry
 * instance. A subclass must call setMappingFunction before its first register call.
 */
package com.garvozo.eventstream.designer.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

public abstract class DesignerEventStreamRegistry<
    T extends EventStreamDesignDelegate<E>,
    U extends EventStreamDesignDelegateInfo<E>,
    E extends EventStreamEditor
    > {

    private final Map<String, U> registrants = new HashMap<>();
    /**
     * Stays null until setMappingFunction is called; register dereferences it, so registering
     * before that throws NullPointerException.
     */
    private Function<T, U> mappingFunction;

    protected void setMappingFunction(Function<T, U> mappingFunction) {
        this.mappingFunction = mappingFunction;
    }

    public void register(T delegate) {
        synchronized (this) {
            validate(delegate);
            // The first registration of a type wins and any later one throws. To replace a
            // delegate, call unregister for its type first.
            if (registrants.containsKey(delegate.getType())) {
                throw new IllegalArgumentException("Type already registered for '%s".formatted(delegate.getType()));
            }

            var typeId = delegate.getType();
            var info = mappingFunction.apply(delegate);
            registrants.put(typeId, info);
        }
    }

    private void validate(T delegate) {
        // Rejects, for example, a type of "   " as well as null.
        if (delegate.getType() == null || delegate.getType().isBlank()) {
            throw new IllegalArgumentException("Type cannot be null or blank: '%s".formatted(delegate.getClass()));
        }
    }

    public void unregister(String type) {
        synchronized (this) {
            registrants.remove(type);
        }
    }

    public void unregisterAll() {
        synchronized (this) {
            registrants.clear();
        }
    }

    @Nullable
    public U get(String type) {
        synchronized (this) {
            // Returns null when the type is not registered, including after unregister or
            // unregisterAll.
            return registrants.get(type);
        }
    }

    public Collection<U> getAll() {
        synchronized (this) {
            // Returns a snapshot copy, so callers can iterate while other threads register. Its
            // order follows the HashMap and is unspecified.
            return new ArrayList<>(registrants.values());
        }
    }
}
