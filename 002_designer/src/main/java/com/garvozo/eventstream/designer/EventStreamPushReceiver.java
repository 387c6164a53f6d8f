package com.garvozo.eventstream.designer;

import com.garvozo.eventstream.EventStreamModule;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.rpc.EventStreamPushMessagePayload;
import com.garvozo.eventstream.rpc.EventStreamPushMessageType;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.PushNotificationListener;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Provides a mechanism to listen for push notifications of {@link EventStreamState}
 * for a given event stream.
 */
public class EventStreamPushReceiver {

    /**
     * Creates an {@link EventStreamPushReceiver} with established communication to
     * the gateway.
     *
     * @return the new receiver
     */
    public static EventStreamPushReceiver create() {
        // initialize() must run after construction so the gateway push listener exists. The
        // protected constructor alone never subscribes.
        var receiver = new EventStreamPushReceiver();
        receiver.initialize();
        return receiver;
    }

    private final HashMap<String, CopyOnWriteArrayList<Listener>> listenerHashMap = new HashMap<>();
    private PushNotificationListener<EventStreamPushMessagePayload> pushNotificationListener;

    protected EventStreamPushReceiver() {
    }

    private void initialize() {
        // Subscribes to the module's "status" pushes. Each payload is routed to listeners by its
        // project and path.
        pushNotificationListener = PushNotificationListener.of(
                EventStreamModule.MODULE_ID,
                EventStreamPushMessageType.STATUS_ID,
                this::fireOnStateChanged);
        GatewayConnectionManager.getInstance().addPushNotificationListener(
                pushNotificationListener,
                ProtoRpcSerializer.DEFAULT_INSTANCE.asPushNotificationDeserializer());
    }

    /**
     * Registers a listener to receive updates about the state of an event stream.
     *
     * @param project the project the EventStream is declared in.
     * @param path    the path of the EventStream with in that project.
     * @param listener the listener to receive updates.
     */
    public void registerListener(
            String project,
            String path,
            Listener listener) {
        // The same listener may be added twice. It is then notified twice per push until removed.
        getListeners(project, path).add(listener);
    }

    /**
     * Removes a listener that was previously registered using
     * {@link EventStreamPushReceiver#registerListener(String, String, Listener)}.
     */
    public void unregisterListener(
            String project,
            String path,
            Listener listener) {
        getListeners(project, path).remove(listener);
    }

    /**
     * Keys are case-insensitive: ("Proj", "A/B") and ("proj", "a/b") both map to "proj:a/b".
     * Synchronization covers only the map lookup. The returned list is shared, and copies itself on
     * each change, so a push iterates it while listeners are added or removed. Unknown keys get a
     * new empty list, so this never returns null.
     */
    private synchronized CopyOnWriteArrayList<Listener> getListeners(
            String project,
            String path) {
        var key = project.toLowerCase() + ":" + path.toLowerCase();
        return listenerHashMap.computeIfAbsent(key, ignore -> new CopyOnWriteArrayList<>());
    }

    /**
     * Runs on the thread that delivers the push, not the EDT. Listeners must move UI work to the
     * EDT themselves.
     */
    protected void fireOnStateChanged(EventStreamPushMessagePayload payload) {
        var listeners = getListeners(payload.project(), payload.path());

        if (listeners != null) {
            for (var listener : listeners) {
                listener.onStateChanged(payload.state());
            }
        }
    }

    public void dispose() {
        // Stops all push deliveries to this receiver. Registered listeners are not cleared.
        GatewayConnectionManager.getInstance().removePushNotificationListener(pushNotificationListener);
    }

    /**
     * An interface which can be notified when {@link EventStreamState} updates are present.
     * Can be added/removed by calling
     * {@link EventStreamPushReceiver#registerListener(String, String, Listener)} and
     * {@link EventStreamPushReceiver#unregisterListener(String, String, Listener)}.
     *
     * <p>Typically the receiving implementation should marshall this call to the EDT before
     * using any UI objects.
     */
    public interface Listener {
        void onStateChanged(EventStreamState state);
    }
}
