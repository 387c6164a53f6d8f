/*
 * Describes one handler by type name, optional JSON settings and a failure strategy. The strategy
 * is IGNORE, ABORT or RETRY, and only a RetryPolicy, fixed or exponential, carries retry count,
 * delays, multiplier and an abort flag.
 */
package com.garvozo.eventstream.config;

import com.garvozo.ignition.common.gson.JsonObject;

import java.io.Serializable;

import javax.annotation.Nullable;

public record HandlerConfig(
        boolean enabled,
        String type,
        @Nullable
        JsonObject config,
        FailureConfig failureStrategy
) {

    public record FailureConfig(Type type, @Nullable RetryPolicy retryPolicy) implements Serializable {

        public enum Type {
            IGNORE, ABORT, RETRY
        }

        /**
         * Shared constants for the two failure types that need no retry policy.
         */
        public static final FailureConfig ABORT = new FailureConfig(Type.ABORT, null);
        public static final FailureConfig IGNORE = new FailureConfig(Type.IGNORE, null);
    }

    public record RetryPolicy(
            Type type,
            int retryCount,
            long delayMs,
            long maxDelayMs,
            int multiplier,
            boolean abort
    ) implements Serializable {

        public enum Type {
            FIXED, EXPONENTIAL
        }

    }

}
