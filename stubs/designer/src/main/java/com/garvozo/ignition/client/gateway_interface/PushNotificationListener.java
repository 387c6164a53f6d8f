// Stand-in for the host platform's PushNotificationListener: receives the gateway's push
// notifications of one module and message type.
package com.garvozo.ignition.client.gateway_interface;

import java.util.function.Consumer;

public record PushNotificationListener<T>(String moduleId, String messageType, Consumer<T> receiver) {

    public static <T> PushNotificationListener<T> of(String moduleId, String messageType, Consumer<T> receiver) {
        return new PushNotificationListener<>(moduleId, messageType, receiver);
    }
}
