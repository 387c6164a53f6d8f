/*
 * Registers a session on the host that deserializes each push notification with the default proto
 * serializer and records the module id, type and payload. It then writes a default gatewayEvent
 * stream and waits until a RUNNING "status" push for demo/Events has arrived.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.rpc.EventStreamPushMessagePayload;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PushStatusTest {

    @TempDir
    Path projects;

    @Test
    void stateChangesReachDesignerSessions() throws Exception {
        var received = new CopyOnWriteArrayList<List<Object>>();
        var deserializer = ProtoRpcSerializer.DEFAULT_INSTANCE.asPushNotificationDeserializer();
        try (var gateway = new GatewayTestSupport(projects)) {
            // The session is added before the stream is written, so the RUNNING push cannot be
            // missed.
            gateway.host.getGatewaySessionManager().addSession((moduleId, type, payload) ->
                received.add(List.of(moduleId, type, deserializer.apply(payload))));

            GatewayTestSupport.writeStream(projects, "demo", "Events", EventStreamConfig.createDefault("ignition.gatewayEvent"));
            var running = List.of("com.garvozo.eventstream", "status",
                new EventStreamPushMessagePayload("demo", "Events", EventStreamState.RUNNING, null));
            // contains relies on equals of the list and of the payload; the received list in the
            // message is captured once, when await is called.
            GatewayTestSupport.await(() -> received.contains(running), "a RUNNING push, got " + received);
        }
    }
}
