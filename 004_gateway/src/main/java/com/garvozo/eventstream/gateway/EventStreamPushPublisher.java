/*
 * Pushes event stream status changes to connected designer sessions. Each call builds a payload
 * from the key's project and path, the state and optional status text. It then sends the payload
 * as a STATUS_ID notification for this module, using the default proto serializer.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventStreamModule;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.gateway.util.EventStreamKey;
import com.garvozo.eventstream.rpc.EventStreamPushMessagePayload;
import com.garvozo.eventstream.rpc.EventStreamPushMessageType;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;

public class EventStreamPushPublisher {

    private final LoggerEx logger = LoggerEx.newBuilder().build(EventStreamPushPublisher.class);
    private final GatewayContext context;

    public EventStreamPushPublisher(GatewayContext context) {
        this.context = context;
    }

    public void sendStatus(EventStreamKey key, EventStreamState state) {
        // Sends the state with no status text; the payload gets null in that slot.
        sendStatus(key, state, null);
    }

    public void sendStatus(EventStreamKey key, EventStreamState state, List<String> statusText) {
        EventStreamPushMessagePayload payload = new EventStreamPushMessagePayload(key.project(), key.path(), state, statusText);
        try {
            context.getGatewaySessionManager()
                .sendNotification(
                    ApplicationScope.DESIGNER,
                    EventStreamModule.MODULE_ID,
                    EventStreamPushMessageType.STATUS_ID,
                    payload,
                    ProtoRpcSerializer.DEFAULT_INSTANCE.asPushNotificationSerializer());
        } catch (Exception e) {
            // Any failure while sending is logged and swallowed, so a status push never throws
            // back into the state listener that calls it.
            logger.error("Error sending status message", e);
        }
    }

}
