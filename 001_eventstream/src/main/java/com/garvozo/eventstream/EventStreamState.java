/*
 * Lifecycle states a stream can report; the constants are declared without explicit values.
 */
package com.garvozo.eventstream;

public enum EventStreamState {
    STOPPED,
    STOPPING,
    TRIAL_EXPIRED,
    STARTING_UP,
    RUNNING,
    DISABLED,
    INACTIVE,
    FAULTED,
}
