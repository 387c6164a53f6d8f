package com.garvozo.eventstream.gateway.stages.handler;

import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.gateway.stages.Stage;
import com.garvozo.eventstream.gateway.stages.StageEvent;

import javax.annotation.Nullable;

public abstract class FailureStrategy {

    /**
     * RETRY needs a retry policy and throws IllegalArgumentException without one. ABORT and IGNORE
     * need only the stage name.
     */
    public static final FailureStrategy.Factory FACTORY = (name, config) -> switch (config.type()) {
        case ABORT -> SimpleFailureStrategy.abort(name);
        case IGNORE -> SimpleFailureStrategy.ignore(name);
        case RETRY -> {
            if (config.retryPolicy() == null) {
                throw new IllegalArgumentException("RetryPolicy can not be null.");
            }
            yield new RetryFailureStrategy(name, config.retryPolicy());
        }
    };

    protected final String stageId;

    private RetryProcessor processor;

    protected FailureStrategy(String stageId) { this.stageId = stageId; }

    public void setConsumer(@Nullable RetryProcessor processor) { this.processor = processor; }

    /**
     * Notifies the strategy that an event is about to be processed.
     */
    abstract void startedProcessing();

    /**
     * Process an error that occurred as a result of processing the Submit event.
     *
     * @param submit The submit event that caused the error.
     * @param ex     The exception that occurred.
     * @return The result of processing the event.
     */
    abstract Stage.ProcessResult processError(StageEvent.Submit submit, Throwable ex);

    /**
     * Notification that a shutdown has occurred.
     *
     * @param shutdown The shutdown event.
     */
    abstract void onShutdown(StageEvent.Shutdown shutdown);

    /**
     * Before a consumer is set, or after shutdown clears it, this returns normally without running
     * anything.
     */
    public final void processEvent(StageEvent.Submit submit) throws Exception {
        // Reads the field once so a concurrent setConsumer(null) or shutdown cannot null it
        // between the check and the call.
        final RetryProcessor aProcessor = this.processor;
        if (aProcessor != null) {
            aProcessor.processRetry(submit);
        }
    }

    public void shutdown(StageEvent.Shutdown shutdown) {
        // Clears the consumer before onShutdown, so a retry that wakes after shutdown no longer
        // reaches the handler.
        this.processor = null;
        onShutdown(shutdown);
    }

    public interface Factory {

        FailureStrategy create(String stageId, HandlerConfig.FailureConfig config);

    }

    @FunctionalInterface
    public interface RetryProcessor {
        void processRetry(StageEvent.Submit submit) throws Exception;
    }
}
