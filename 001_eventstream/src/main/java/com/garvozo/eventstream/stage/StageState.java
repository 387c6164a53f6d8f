/*
 * Defines the sealed set of stage health states. GOOD and DISABLED are shared singletons, and
 * Faulted holds an error's message and printed stack trace as strings.
 */
package com.garvozo.eventstream.stage;

import java.io.PrintWriter;
import java.io.StringWriter;

public sealed interface StageState {

    /**
     * Good and Disabled have private constructors, so these constants are their only instances and
     * can be compared by identity.
     */
    StageState GOOD = new Good();

    StageState DISABLED = new Disabled();

    static Faulted faulted(Throwable error) {
        return new Faulted(error.getMessage(), stackTraceToString(error));
    }

    record Faulted(String message, String stackTrace) implements StageState {
        @Override
        public String toString() {
            // A throwable without a message renders as "FAULTED: null".
            return "FAULTED: %s".formatted(message);
        }
    }

    final class Good implements StageState {
        private Good() {
        }

        @Override
        public String toString() {
            return "GOOD";
        }
    }

    final class Disabled implements StageState {
        private Disabled() {
        }

        @Override
        public String toString() {
            return "DISABLED";
        }
    }

    /**
     * Printing into a StringWriter captures the full trace, including causes, as text.
     * StageError.fromThrowable also uses this.
     */
    static String stackTraceToString(Throwable t) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        t.printStackTrace(printWriter);
        return stringWriter.toString();
    }

}
