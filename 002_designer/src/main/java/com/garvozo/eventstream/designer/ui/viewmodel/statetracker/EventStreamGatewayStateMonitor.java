package com.garvozo.eventstream.designer.ui.viewmodel.statetracker;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Monitors the state of the gateway connection.
 * Listens for connection and session state changes and calls assigned
 * consumers when the connection state is determined to be UP or DOWN.
 */
public class EventStreamGatewayStateMonitor {

    /**
     * Copy-on-write lets consumers be added or removed while setIsConnected is iterating; each
     * notification loop sees a snapshot of the list.
     */
    private final List<Consumer<Boolean>> connectionStateConsumers = new CopyOnWriteArrayList<>();

    // Kept as a single instance so the same listener can be removed again.
    private final PropertyChangeListener propertyChangeListener = this::handlePropertyChange;

    /**
     * Starts false, so the first UP result notifies consumers, while an initial DOWN result is
     * dropped as no change.
     */
    private boolean isConnected = false;

    public static EventStreamGatewayStateMonitor create() {
        return new EventStreamGatewayStateMonitor();
    }

    public EventStreamGatewayStateMonitor() {
        // The monitor listens from construction until shutdown().
        registerListener();
    }

    /**
     * Track the connection state with the provided consumer.
     *
     * @param consumer a consumer that takes a single argument `isConnected` (boolean).
     */
    public void addConnectionStateConsumer(Consumer<Boolean> consumer) {
        connectionStateConsumers.add(consumer);
    }

    /**
     * Remove the provided consumer from the tracked consumers.
     *
     * @param consumer the consumer to remove
     */
    public void removeConnectionStateConsumer(Consumer<Boolean> consumer) {
        connectionStateConsumers.remove(consumer);
    }

    protected void registerListener() {
        GatewayConnectionManager.getInstance().addPropertyChangeListener(
                propertyChangeListener
        );
    }

    private void unregisterListener() {
        GatewayConnectionManager.getInstance().removePropertyChangeListener(
                propertyChangeListener
        );
    }

    private void handlePropertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        // Other property changes are ignored.
        if ("connectionUp".equals(propertyName) || "sessionValid".equals(propertyName)) {
            GatewayConnection connection = (GatewayConnection) evt.getSource();
            // Both flags are read from the connection itself, so a change to either one recomputes
            // the combined state. Connected means the connection is up and the session is valid.
            setIsConnected(connection.isConnectionUp() && connection.isSessionValid());
        }
    }

    /**
     * Consumers are notified only when the value actually changes. They run on the caller's thread
     * while this monitor's lock is held.
     */
    public synchronized void setIsConnected(boolean isConnected) {
        if(this.isConnected == isConnected) {
            return;
        }
        this.isConnected = isConnected;
        for (Consumer<Boolean> consumer : connectionStateConsumers) {
            consumer.accept(isConnected);
        }
    }

    /**
     * After this, no further gateway events reach consumers, and any that were registered are
     * dropped.
     */
    public void shutdown() {
        unregisterListener();
        connectionStateConsumers.clear();
    }
}
