/*
 * Holds batching settings: debounce and maximum wait in milliseconds, a queue size limit and which
 * event an overflow drops.
 */
package com.garvozo.eventstream.config;

public record BatchConfig(long debounceMs, long maxWaitMs, int maxQueueSize, Overflow overflow) {

    public static BatchConfig DEFAULT = new BatchConfig(100, 1_000, 0, Overflow.DROP_OLDEST);
    public static BatchConfig NO_BATCHING = new BatchConfig(-1, -1, 0, Overflow.DROP_OLDEST);

    public enum Overflow {
        DROP_OLDEST, DROP_NEWEST
    }

}
