/*
 * Turns a stage's received-event metrics into a rate plus a display unit. toMeanRate prefers
 * received.15min when it is positive, falls back to received.mean, and uses 0 when neither is
 * present. toRate treats its input as a per-second value and picks the first of second, minute or
 * hour that gives a value of at least 1.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.diagnostics;

import com.garvozo.eventstream.stage.StageDiagnostics;

public record Rate(
    double rate,
    RateType type
) {

    public enum RateType {
        PER_SECOND("s"),
        PER_MINUTE("m"),
        PER_HOUR("h"),
        UNDEFINED("?");

        /**
         * Single-letter suffix for display; UNDEFINED uses "?".
         */
        private final String unit;

        RateType(String unit) {
            this.unit = unit;
        }

        public String getUnit() {
            return unit;
        }
    }

    /**
     * A null stage or metric map gives 0 with UNDEFINED, while a present map with no usable value
     * gives 0 per second.
     */
    public static Rate toMeanRate(StageDiagnostics diagnostics) {
        if (diagnostics == null || diagnostics.metrics() == null)
            return new Rate(0D, RateType.UNDEFINED);

        Double meanRate = null;
        Number mean15 = diagnostics.metrics().get("received.15min");
        if (mean15 != null) {
            double mean15Value = mean15.doubleValue();
            if (mean15Value > 0) {
                return toRate(mean15Value);
            }
        }

        Number mean = diagnostics.metrics().get("received.mean");
        if (mean != null) {
            meanRate = mean.doubleValue();
        }

        if (meanRate == null)
            meanRate = 0D;

        return toRate(meanRate);
    }

    /**
     * Example: 2.5 stays 2.5 per second; 0.05 becomes 3 per minute; 0.0005 becomes 1.8 per hour;
     * 0.0001 gives 0.36 per hour, below 1, so it returns 0.0001 with UNDEFINED.
     */
    private static Rate toRate(double value) {
        if (value == 0) {
            return new Rate(0D, RateType.PER_SECOND);
        } else if (value >= 1) {
            return new Rate(value, RateType.PER_SECOND);
        } else {
            double perMinute = value * 60;
            if (perMinute >= 1) {
                return new Rate(perMinute, RateType.PER_MINUTE);
            } else {
                double perHour = value * 3600;
                if (perHour >= 1) {
                    return new Rate(perHour, RateType.PER_HOUR);
                }
                else return new Rate(value, RateType.UNDEFINED);
            }
        }
    }
}
