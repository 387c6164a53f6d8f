/*
 * Immutable outcome of one event at a named stage, created through one factory per Status; error
 * and aborted copy the throwable's message into errorMessage.
 */
package com.garvozo.eventstream;

import java.io.Serializable;

import javax.annotation.Nullable;

public record EventResult(
    Status status,
    String stage,
    @Nullable String errorMessage,
    @Nullable Throwable error
) implements Serializable {

    public enum Status {
        HANDLED, ERROR, DROPPED, ABORTED
    }

    public static EventResult handled(String stage) {
        return new EventResult(EventResult.Status.HANDLED, stage, null, null);
    }

    /**
     * The throwable must be non-null, because its message is read directly. aborted() is the only
     * factory that tolerates null.
     */
    public static EventResult error(String stage, Throwable throwable) {
        return new EventResult(EventResult.Status.ERROR, stage, throwable.getMessage(), throwable);
    }

    public static EventResult dropped(String stage) {
        return new EventResult(EventResult.Status.DROPPED, stage, null, null);
    }

    public static EventResult aborted(String stage, @Nullable Throwable throwable) {
        String errorMessage = throwable != null ? throwable.getMessage() : null;
        return new EventResult(EventResult.Status.ABORTED, stage, errorMessage, throwable);
    }

    /**
     * Uses a prefix test, so any stage beginning with "handler" counts and "filter" does not. The
     * stage must be non-null.
     */
    public boolean fromHandler() {
        return stage.startsWith(EventStreamConstants.Stages.HANDLER_PREFIX);
    }
}
