/*
 * Holds a handler's failure-handling settings as observable properties. initialize loads them from
 * a FailureConfig, setters change them one at a time, and getConfig builds a new FailureConfig
 * from the latest values. Changing the failure type or the retry policy type also recomputes two
 * visibility flags. The retry panel flag is true only for RETRY, and the exponential panel flag is
 * true only when retry is visible and the policy is EXPONENTIAL. Binders observe each property
 * through the read-only accessors at the end.
 */
package com.garvozo.eventstream.designer.ui.viewmodel;

import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;

import org.jetbrains.annotations.NotNull;

/**
 * Configuration for how erroneous handler results are responded to, including the retry policy.
 */
public class FailureHandlingPanelViewModel implements ConfigViewModel<HandlerConfig.FailureConfig> {

    // FailureConfig.Type: how to handle erroneous handler results
    private final PropertyPublisher<HandlerConfig.FailureConfig.Type> failureType = new PropertyPublisher<>(HandlerConfig.FailureConfig.Type.IGNORE);

    // RetryPolicy.Type: retry type: fixed or exponential
    private final PropertyPublisher<HandlerConfig.RetryPolicy.Type> retryPolicyType = new PropertyPublisher<>(HandlerConfig.RetryPolicy.Type.FIXED);

    // retry failure behavior: ignore or abort
    private final PropertyPublisher<RetryFailureType> retryFailureType = new PropertyPublisher<>(RetryFailureType.IGNORE);

    // retry count
    private final PropertyPublisher<Integer> retryCount = new PropertyPublisher<>(1);

    // retry delay
    private final PropertyPublisher<Long> retryDelay = new PropertyPublisher<>(1L);

    // retry panel visibility
    private final PropertyPublisher<Boolean> retryVisible = new PropertyPublisher<>(false);

    // exponential delay multiplier
    private final PropertyPublisher<Integer> exponentialMultiplier = new PropertyPublisher<>(1);

    // exponential max delay
    private final PropertyPublisher<Long> exponentialDelayMax = new PropertyPublisher<>(1L);

    // exponential panel visibility
    private final PropertyPublisher<Boolean> exponentialVisible = new PropertyPublisher<>(false);

    @Override
    public void initialize(HandlerConfig.FailureConfig config) {
        // The failure type is always submitted, even when the config carries no retry policy.
        failureType.submit(config.type());

        // Without a retry policy, every retry field keeps its current value: the declared defaults
        // on a first call, or whatever an earlier initialize or setter left.
        if (config.retryPolicy() != null) {
            final HandlerConfig.RetryPolicy retryPolicy = config.retryPolicy();

            retryPolicyType.submit(retryPolicy.type());
            retryCount.submit(retryPolicy.retryCount());
            retryDelay.submit(retryPolicy.delayMs());
            exponentialDelayMax.submit(retryPolicy.maxDelayMs());
            exponentialMultiplier.submit(retryPolicy.multiplier());
            // The boolean abort flag is mapped onto the two-value enum the view binds to;
            // getRetryPolicy maps it back.
            retryFailureType.submit(retryPolicy.abort() ? RetryFailureType.ABORT : RetryFailureType.IGNORE);
        }

        // This runs after retryPolicyType is loaded, so the exponential flag is computed from the
        // incoming policy type rather than the old one.
        updateRetryVisibility(config.type());
    }

    @Override
    public HandlerConfig.FailureConfig getConfig() {
        final HandlerConfig.FailureConfig.Type type = failureType.lastEmission();
        // A retry policy is produced only for RETRY; for other types it is null. Retry values
        // entered meanwhile stay in this view model but are left out of the returned config.
        final HandlerConfig.RetryPolicy retryPolicy = type == HandlerConfig.FailureConfig.Type.RETRY ? getRetryPolicy() : null;

        return new HandlerConfig.FailureConfig(type, retryPolicy);
    }

    public void setFailureType(HandlerConfig.FailureConfig.Type failureType) {
        // Visibility is recomputed only when submitDistinct reports the value was taken as a
        // change.
        if (this.failureType.submitDistinct(failureType)) {
            updateRetryVisibility(failureType);
        }
    }

    public void setRetryPolicyType(HandlerConfig.RetryPolicy.Type retryPolicyType) {
        // The exponential flag is only refreshed when the policy type actually changes;
        // updateExponentialVisibility still checks retry visibility itself.
        if (this.retryPolicyType.submitDistinct(retryPolicyType)) {
            updateExponentialVisibility(retryPolicyType);
        }
    }

    public void setRetryFailureType(RetryFailureType retryFailureType) {
        this.retryFailureType.submitDistinct(retryFailureType);
    }

    public void setRetryCount(Integer count) {
        this.retryCount.submitDistinct(count);
    }

    public void setRetryDelay(Long delay) {
        this.retryDelay.submitDistinct(delay);
    }

    /**
     * The primitive parameter is boxed for the Integer publisher, unlike setRetryCount, which
     * accepts an Integer.
     */
    public void setExponentialMultiplier(int multiplier) {
        exponentialMultiplier.submitDistinct(multiplier);
    }

    public void setExponentialDelayMax(long delay) {
        exponentialDelayMax.submitDistinct(delay);
    }

    /**
     * ABORT becomes abort=true in the built RetryPolicy; IGNORE becomes false.
     */
    public enum RetryFailureType { IGNORE, ABORT }

    @NotNull
    private HandlerConfig.RetryPolicy getRetryPolicy() {
        final HandlerConfig.RetryPolicy.Type type = retryPolicyType.lastEmission();
        final Integer count = retryCount.lastEmission();
        final Long delay = retryDelay.lastEmission();
        final Long delayMax = exponentialDelayMax.lastEmission();
        final Integer multiplier = exponentialMultiplier.lastEmission();
        final boolean abort = retryFailureType.lastEmission().equals(RetryFailureType.ABORT);

        // The exponential fields are passed for FIXED policies too. With untouched defaults and
        // type FIXED, this builds RetryPolicy(FIXED, 1, 1, 1, 1, false).
        return new HandlerConfig.RetryPolicy(type, count, delay, delayMax, multiplier, abort);
    }

    private void updateRetryVisibility(HandlerConfig.FailureConfig.Type type) {
        // retryVisible must be submitted first, because updateExponentialVisibility reads its last
        // emission. Switching to IGNORE while the policy is EXPONENTIAL therefore hides both
        // panels.
        retryVisible.submit(type == HandlerConfig.FailureConfig.Type.RETRY);
        updateExponentialVisibility(retryPolicyType.lastEmission());
    }

    private void updateExponentialVisibility(HandlerConfig.RetryPolicy.Type type) {
        // Boolean.FALSE.equals treats only an explicit false as hidden, so a null emission never
        // raises an unboxing exception here.
        if (Boolean.FALSE.equals(retryVisible.lastEmission())) {
            exponentialVisible.submit(false);
        } else {
            exponentialVisible.submit(type == HandlerConfig.RetryPolicy.Type.EXPONENTIAL);
        }
    }

    //
    // Read-only publisher accessors for binders
    //

    public PropertyPublisherReadOnly<HandlerConfig.FailureConfig.Type> failureType() { return failureType.readOnly(); }

    public PropertyPublisherReadOnly<HandlerConfig.RetryPolicy.Type> retryPolicyType() { return retryPolicyType.readOnly(); }

    public PropertyPublisherReadOnly<RetryFailureType> retryFailureType() { return retryFailureType.readOnly(); }

    public PropertyPublisherReadOnly<Integer> retryCount() { return retryCount.readOnly(); }

    public PropertyPublisherReadOnly<Long> retryDelay() { return retryDelay.readOnly(); }

    public PropertyPublisherReadOnly<Boolean> retryVisible() { return retryVisible.readOnly(); }

    public PropertyPublisherReadOnly<Integer> exponentialMultiplier() { return exponentialMultiplier.readOnly(); }

    public PropertyPublisherReadOnly<Long> exponentialDelayMax() { return exponentialDelayMax.readOnly(); }

    public PropertyPublisherReadOnly<Boolean> exponentialVisible() { return exponentialVisible.readOnly(); }
}
