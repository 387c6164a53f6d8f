/*
 * Mirrors StageState's three states, but Faulted keeps the Throwable itself, and every variant
 * implements Serializable.
 */
package com.garvozo.eventstream.stage;

import java.io.Serializable;

public sealed interface StageStatus {

    /**
     * Private constructors make these constants the sole instances of Disabled and Good.
     */
    StageStatus DISABLED = new Disabled();

    StageStatus GOOD = new Good();

    record Faulted(Throwable throwable) implements StageStatus, Serializable {
        @Override
        public String toString() {
            return "FAULTED: %s".formatted(throwable.getMessage());
        }
    }

    final class Good implements StageStatus, Serializable {
        private Good() {
        }

        @Override
        public String toString() {
            return "GOOD";
        }
    }

    final class Disabled implements StageStatus, Serializable {
        private Disabled() {
        }

        @Override
        public String toString() {
            return "DISABLED";
        }
    }

}
