// Stand-in for the host platform's GatewaySessionManager: hands push notifications, serialized
// with the given serializer, to the listeners of connected designer sessions.
package com.garvozo.ignition.gateway.clientcomm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class GatewaySessionManager {

    public interface SessionListener {
        void onNotification(String moduleId, String messageType, String serializedPayload);
    }

    private final List<SessionListener> sessions = new CopyOnWriteArrayList<>();

    public void addSession(SessionListener session) {
        sessions.add(session);
    }

    public void removeSession(SessionListener session) {
        sessions.remove(session);
    }

    /**
     * The scope selects the kind of sessions (2: designers); the stand-in's sessions are all
     * designers.
     */
    public void sendNotification(int scope, String moduleId, String messageType, Object payload,
                                 Function<Object, String> serializer) {
        String serialized = serializer.apply(payload);
        sessions.forEach(session -> session.onNotification(moduleId, messageType, serialized));
    }
}
