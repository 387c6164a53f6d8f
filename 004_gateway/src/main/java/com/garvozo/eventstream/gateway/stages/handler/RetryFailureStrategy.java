/*
 * On a handler failure, re-runs the failed submit through the registered retry callback up to the
 * configured count, waiting a fixed or exponentially growing delay before each attempt. Only one
 * failure at a time enters the retry loop; inRetry makes any others return CONTINUE without
 * completing their submit. A shutdown that arrives during the loop is handed over under waitLock
 * and wakes the wait. The loop then stops, completes the submit as an error and completes the
 * shutdown as aborted.
 */
package com.garvozo.eventstream.gateway.stages.handler;

import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.gateway.stages.Stage;
import com.garvozo.eventstream.gateway.stages.StageEvent;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class RetryFailureStrategy extends FailureStrategy {

    private final Object waitLock = new Object();

    private final AtomicBoolean inRetry = new AtomicBoolean(false);

    private final AtomicReference<StageEvent.Shutdown> shutdown = new AtomicReference<>();

    private final HandlerConfig.RetryPolicy config;

    public RetryFailureStrategy(String stageId, HandlerConfig.RetryPolicy config) {
        super(stageId);
        this.config = config;
    }

    @Override
    void startedProcessing() { }

    @Override
    Stage.ProcessResult processError(StageEvent.Submit submit, Throwable ex) {
        // Only the failure that flips inRetry runs the loop on its caller's thread.
        if (inRetry.compareAndSet(false, true)) {
            return startRetries(submit, ex);
        } else {
            return Stage.ProcessResult.CONTINUE;
        }
    }

    private Stage.ProcessResult startRetries(StageEvent.Submit submit, Throwable ex) {
        // This is the outcome if every attempt fails; a shutdown overrides it with ABORT.
        Stage.ProcessResult result = config.abort() ? Stage.ProcessResult.ABORT : Stage.ProcessResult.CONTINUE;
        synchronized (waitLock) {
            for (int retryAttempt = 0; retryAttempt < config.retryCount(); retryAttempt++) {
                long startTime = System.currentTimeMillis();
                try {
                    long delay = getRetryDelay(retryAttempt);
                    //always wait at least 5ms
                    long remaining = Math.max(5, delay);
                    // Waits in a loop because wait can return early, and recomputes the remaining
                    // time from startTime each pass. With a delay of 100, a wake-up at 30 ms leads
                    // to a further wait of 70 ms.
                    while (remaining > 0 && shutdown.get() == null) {
                        waitLock.wait(remaining);
                        long elapsed = System.currentTimeMillis() - startTime;
                        remaining = delay - elapsed;
                    }
                } catch (InterruptedException e) {
                    // The interrupt status is restored, and the attempt goes ahead without
                    // finishing its delay.
                    Thread.currentThread().interrupt();
                }
                if (shutdown.get() != null) {
                    result = Stage.ProcessResult.ABORT;
                    break;
                }
                try {
                    // On success processSubmit has already completed the submit as handled, so
                    // only the flag is reset here.
                    processEvent(submit);
                    inRetry.set(false);
                    return Stage.ProcessResult.CONTINUE;
                } catch (Exception ignored) {

                }
            }
            // Cleared while the lock is held, so a shutdown that comes after the last check above
            // is completed by onShutdown itself.
            inRetry.set(false);
        }

        // After a shutdown the result is ABORT, so the submit is completed as an error carrying
        // the original exception.
        EventResult finalResult = result == Stage.ProcessResult.ABORT ?
            EventResult.error(stageId, ex) :
            EventResult.handled(stageId);
        submit.complete(finalResult);
        if (shutdown.get() != null) {
            shutdown.get().complete(EventResult.aborted(stageId, ex));
        }
        return result;
    }

    private long getRetryDelay(int retryAttempt) {
        return switch (config.type()) {
            case FIXED -> config.delayMs();
            // For example, delayMs 100 and multiplier 2 give 800 on attempt 3, capped at
            // maxDelayMs, such as 500.
            case EXPONENTIAL ->
                Math.min((long) (config.delayMs() * Math.pow(config.multiplier(), retryAttempt)), config.maxDelayMs());
        };
    }

    @Override
    protected void onShutdown(StageEvent.Shutdown shutdown) {

        // The loop holds waitLock except while waiting, so this runs only between attempts or
        // after the loop. With a retry active, the shutdown is handed to the loop and the wait is
        // woken; otherwise the shutdown completes at once as handled.
        synchronized (waitLock) {
            if (inRetry.compareAndSet(true, false)) {
                this.shutdown.set(shutdown);
                waitLock.notifyAll();
            } else {
                shutdown.complete(EventResult.handled(stageId));
            }
        }
    }
}
