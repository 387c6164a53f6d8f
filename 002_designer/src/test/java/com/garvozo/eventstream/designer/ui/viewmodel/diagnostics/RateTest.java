/*
 * Checks how Rate.toMeanRate picks a rate from a stage's received metrics and scales it to the
 * first unit where it reaches one. The 15-minute rate wins while it is positive. Otherwise the
 * mean is used, and missing metrics give zero per second. A null metrics map gives UNDEFINED.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.diagnostics;

import com.garvozo.eventstream.designer.ui.viewmodel.diagnostics.Rate.RateType;
import com.garvozo.eventstream.stage.StageDiagnostics;
import com.garvozo.eventstream.stage.StageState;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RateTest {

    static Rate rate(Map<String, Number> metrics) {
        return Rate.toMeanRate(new StageDiagnostics("encoder-1", "ignition.jsonObject", "Encoder", StageState.GOOD, List.of(), metrics));
    }

    /**
     * Compares the unit exactly and the value within 1e-9, and reports the Rate's toString on
     * failure.
     */
    static void assertRate(double expected, RateType type, Rate actual) {
        assertEquals(type, actual.type(), actual.toString());
        assertEquals(expected, actual.rate(), 1e-9, actual.toString());
    }

    @Test
    void takesTheFifteenMinuteRateWhileItIsPositiveAndOtherwiseTheMean() {
        assertRate(2.5, RateType.PER_SECOND, rate(Map.of("received.15min", 2.5, "received.mean", 9.0)));
        // The 15-minute rate is zero, so the mean is used: 0.05 per second is 3 per minute.
        assertRate(3, RateType.PER_MINUTE, rate(Map.of("received.15min", 0.0, "received.mean", 0.05)));
        assertRate(0, RateType.PER_SECOND, rate(Map.of()));
        // A null metrics map, unlike an empty one, gives UNDEFINED.
        assertRate(0, RateType.UNDEFINED, Rate.toMeanRate(new StageDiagnostics("encoder-1", "", "", StageState.GOOD, List.of(), null)));
    }

    @Test
    void showsTheRateInTheFirstUnitWhereItReachesOne() {
        assertRate(1, RateType.PER_SECOND, rate(Map.of("received.mean", 1)));
        // 0.99 per second is below one, so it moves to minutes: 0.99 × 60 = 59.4.
        assertRate(59.4, RateType.PER_MINUTE, rate(Map.of("received.mean", 0.99)));
        // 0.0005 per second gives 0.03 per minute, still below one, so it moves to hours: 0.0005 ×
        // 3600 = 1.8.
        assertRate(1.8, RateType.PER_HOUR, rate(Map.of("received.mean", 0.0005)));
        // 0.0001 per second gives only 0.36 per hour, so no unit reaches one; the type is
        // UNDEFINED and the raw per-second value is kept.
        assertRate(0.0001, RateType.UNDEFINED, rate(Map.of("received.mean", 0.0001)));
    }
}
