// Stand-in for the host platform's GatewayConnectionManager: holds the designer's gateway
// connection, tells listeners when it changes ("connectionUp" and "sessionValid" events whose
// source is the connection) and routes the gateway's push notifications to their listeners.
package com.garvozo.ignition.client.gateway_interface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class GatewayConnectionManager {

    private static final GatewayConnectionManager INSTANCE = new GatewayConnectionManager();

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private final Map<PushNotificationListener<?>, Function<String, Object>> pushListeners = new ConcurrentHashMap<>();
    private volatile GatewayConnection connection;

    private GatewayConnectionManager() {
    }

    public static GatewayConnectionManager getInstance() {
        return INSTANCE;
    }

    public GatewayConnection getConnection() {
        return connection;
    }

    /**
     * Replaces the connection and tells listeners the new connection's state.
     */
    public void setConnection(GatewayConnection connection) {
        GatewayConnection old = this.connection;
        this.connection = connection;
        boolean wasUp = old != null && old.isConnectionUp();
        boolean wasValid = old != null && old.isSessionValid();
        if (connection != null) {
            changeSupport.firePropertyChange(new PropertyChangeEvent(connection, "connectionUp", wasUp, connection.isConnectionUp()));
            changeSupport.firePropertyChange(new PropertyChangeEvent(connection, "sessionValid", wasValid, connection.isSessionValid()));
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * @param deserializer turns a serialized payload into the object the listener receives
     */
    public void addPushNotificationListener(PushNotificationListener<?> listener, Function<String, Object> deserializer) {
        pushListeners.put(listener, deserializer);
    }

    public void removePushNotificationListener(PushNotificationListener<?> listener) {
        pushListeners.remove(listener);
    }

    /**
     * Delivers a push notification from the gateway to the listeners of its module and type.
     */
    @SuppressWarnings("unchecked")
    public void onNotification(String moduleId, String messageType, String serializedPayload) {
        pushListeners.forEach((listener, deserializer) -> {
            if (listener.moduleId().equals(moduleId) && listener.messageType().equals(messageType)) {
                ((PushNotificationListener<Object>) listener).receiver().accept(deserializer.apply(serializedPayload));
            }
        });
    }
}
