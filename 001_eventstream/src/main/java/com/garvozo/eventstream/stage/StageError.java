/*
 * Captures a stage failure as plain strings: the stage, the capture time in epoch milliseconds,
 * the exception's simple class name, its message and its printed stack trace.
 */
package com.garvozo.eventstream.stage;

public record StageError(String stage, long time, String name, String message,
                         String trace) {

    public static StageError fromThrowable(String stage, Throwable throwable) {
        // The time is taken when this method is called, not when the throwable was created.
        return new StageError(
            stage,
            System.currentTimeMillis(),
            throwable.getClass().getSimpleName(),
            throwable.getMessage(),
            StageState.stackTraceToString(throwable)
        );
    }

}
