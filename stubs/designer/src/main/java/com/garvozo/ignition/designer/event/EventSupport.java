// Stand-in for the host platform's EventSupport: the listeners of one kind that a source notifies.
package com.garvozo.ignition.designer.event;

import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventSupport<S, L extends EventListener> {

    private final S source;
    private final List<L> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param listenerType the kind of listener (kept for symmetry with the host; not read)
     */
    public EventSupport(S source, Class<L> listenerType) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }

    public void addListener(L listener) {
        listeners.add(listener);
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    protected void removeAllListeners() {
        listeners.clear();
    }

    /**
     * Calls the notification on each listener, in the order they were added.
     */
    protected void notifyListeners(Consumer<L> notification) {
        listeners.forEach(notification);
    }
}
