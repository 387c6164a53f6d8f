/*
 * Holds the status push message id constant; its private constructor always throws.
 */
package com.garvozo.eventstream.rpc;

public class EventStreamPushMessageType {
    public static final String STATUS_ID = "status";

    private EventStreamPushMessageType() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
}
