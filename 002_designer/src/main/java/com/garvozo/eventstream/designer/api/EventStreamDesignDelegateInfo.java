/*
 * Pairs a design delegate with a descriptor. Type and editor requests go to the delegate; name and
 * description go to the descriptor. This lets display text come from a different place than the
 * delegate itself.
 */
package com.garvozo.eventstream.designer.api;

public class EventStreamDesignDelegateInfo<T extends EventStreamEditor> {
    private final EventStreamDesignDelegate<T> delegate;
    private final Descriptor descriptor;

    public EventStreamDesignDelegateInfo(EventStreamDesignDelegate<T> delegate, Descriptor descriptor) {
        this.delegate = delegate;
        this.descriptor = descriptor;
    }

    public String getType() {
        return delegate.getType();
    }

    public T getEditor(EventStreamContext context) {
        // Each call forwards to the delegate; whether it returns a new editor depends on that
        // delegate.
        return delegate.getEditor(context);
    }

    public String getName() {
        return descriptor.getName();
    }

    public String getDescription() {
        return descriptor.getDescription();
    }

    public interface Descriptor {
        String getName();

        String getDescription();
    }
}
