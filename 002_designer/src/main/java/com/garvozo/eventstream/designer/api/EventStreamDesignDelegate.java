package com.garvozo.eventstream.designer.api;

/**
 * The root interface for dynamic views based on 'type' for configuring event streams.
 * <p>
 * Expected to be implemented by dynamically registered handlers or sources, which
 * supply an editor instance for configuring their behavior.
 */
public interface EventStreamDesignDelegate<T extends EventStreamEditor> {
    /**
     * Key under which the delegate is registered. It must be non-blank and unique within its
     * registry, or register throws.
     */
    String getType();

    T getEditor(EventStreamContext context);
}
