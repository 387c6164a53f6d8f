// Stand-in for the host platform's Futures.
package com.garvozo.ignition.common.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class Futures {

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(Futures.class);

    private Futures() {
    }

    /**
     * Waits for the future; a failure is logged and gives null.
     */
    public static <T> T getSafe(Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            LOGGER.warn("Future failed", e.getCause());
            return null;
        }
    }
}
