/*
 * Runs a configured handler over the payloads of each Submit event and hands failures to a
 * FailureStrategy. onSubscribed starts the handler and then registers processSubmit as the
 * strategy's retry callback; onUnsubscribe removes that callback before shutting the handler down.
 * process sends a Submit through handleSubmit, which completes it as handled on success or lets
 * the strategy choose the outcome on an exception, and passes a Shutdown to the strategy. Outside
 * test mode each handler call runs with a script context and a system security context tied to the
 * stage's reference location, and its duration is recorded.
 */
package com.garvozo.eventstream.gateway.stages.handler;

import com.codahale.metrics.Snapshot;
import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.gateway.api.EventStreamHandler;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpressionFactory;
import com.garvozo.eventstream.gateway.stages.Stage;
import com.garvozo.eventstream.gateway.stages.StageContext;
import com.garvozo.eventstream.gateway.stages.StageEvent;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.tags.model.SecurityContext;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public class HandlerStage extends Stage {

    public static final String ID = "handler";

    /**
     * For example, generateId(2) yields "handler-2".
     */
    public static String generateId(int index) { return "%s-%s".formatted(ID, index); }

    private final EventStreamHandler handler;

    private final FailureStrategy failureStrategy;

    private final EventStreamExpressionFactory expressionFactory;

    /**
     * Set for each new Submit and cleared the first time its payloads are metered. Retries of the
     * same submit through processSubmit therefore don't count its payloads again.
     */
    private final AtomicBoolean markCount = new AtomicBoolean(false);

    /**
     * In test mode the handler is called with true, and no metering, timing or context setup
     * happens.
     */
    private final boolean testMode;

    public HandlerStage(
        StageContext context,
        String id,
        HandlerDescriptor descriptor,
        EventStreamHandler handler,
        FailureStrategy failureStrategy
    ) {
        super(id, descriptor.typeId(), descriptor.name(), context);
        this.handler = handler;
        this.failureStrategy = failureStrategy;
        expressionFactory = context.expressionFactory();
        testMode = context.testMode();
    }

    @Override
    public Map<String, Number> getMetrics(Snapshot processTimeNs) {
        return Map.of(
            "received.count", receivedMeter.getCount(),
            "processTimeNs.mean", processTimeNs.getMean(),
            "processTimeNs.max", processTimeNs.getMax(),
            "processTimeNs.mostRecent", processTimeMostRecent(processTimeNs),
            "errors", errorCount()
        );
    }


    @Override
    public void onSubscribed() throws Exception {
        // If startup fails, the error is recorded and rethrown before the retry callback is
        // registered, so the strategy never calls into a handler that failed to start.
        try {
            handler.onStartup(expressionFactory);
        } catch (Exception e) {
            onError(e);
            throw e;
        }
        failureStrategy.setConsumer(this::onFailureStrategyRetry);
    }

    @Override
    public CompletableFuture<EventResult> onUnsubscribe() {
        // The callback is cleared first, so processEvent stops reaching the handler once it is
        // shutting down. Shutdown errors are only logged, so the superclass unsubscribe still
        // runs.
        failureStrategy.setConsumer(null);
        try {
            handler.onShutdown();
        } catch (Exception e) {
            log().error("Error during shutdown", e);
        }
        return super.onUnsubscribe();
    }

    @Override
    public ProcessResult process(StageEvent event) {
        if (event instanceof StageEvent.Submit submit) {
            markCount.set(true);
            return handleSubmit(submit);
        } else if (event instanceof StageEvent.Shutdown shutdown) {
            // The strategy decides when the shutdown's future completes: at once, or, for a retry
            // strategy with an active retry loop, when that loop ends.
            failureStrategy.shutdown(shutdown);
            return ProcessResult.CONTINUE;
        } else {
            return ProcessResult.CONTINUE;
        }
    }

    /**
     * Retries bypass handleSubmit, so startedProcessing is not called again and exceptions go back
     * to the strategy's retry loop rather than to onError.
     */
    private void onFailureStrategyRetry(StageEvent.Submit submit) throws Exception {
        processSubmit(submit);
    }

    private ProcessResult handleSubmit(StageEvent.Submit submit) {
        failureStrategy.startedProcessing();
        try {
            return processSubmit(submit);
        } catch (Exception e) {
            onError(e);
            // The strategy completes the submit itself, or leaves it for an active retry loop, and
            // returns ABORT or CONTINUE.
            return failureStrategy.processError(submit, e);
        }
    }

    private ProcessResult processSubmit(StageEvent.Submit submit) throws Exception {
        handleData(submit.events());
        // This is reached only when the handler returns normally.
        submit.complete(EventResult.handled(getId()));
        return ProcessResult.CONTINUE;
    }


    private void handleData(List<EventPayload> payloads) throws Exception {
        if (testMode) {
            handler.handle(payloads, true);
        } else {
            if (markCount.compareAndSet(true, false)) {
                receivedMeter.mark(payloads.size());
            }
            // Timing covers context setup and the handler call. If the handler throws, the update
            // below is skipped and no time is recorded.
            long processStart = System.nanoTime();
            try (
                ScriptContext.ContextCloseable ignored =
                    ScriptContext.push(context -> context.tagReferenceLocation(getReferenceLocation()))
            ) {

                SecurityContext securityContext = SecurityContext
                    .systemContext()
                    .addTagReferencePath(getReferenceLocation());
                SecurityContext.THREAD_LOCAL.set(securityContext);
                handler.handle(payloads, false);
            } finally {
                // Removed in finally so the system context does not stay on this thread after the
                // call, even when the handler throws.
                SecurityContext.THREAD_LOCAL.remove();
            }
            processTimeNs.update(Duration.ofNanos(System.nanoTime() - processStart));
        }
    }
}
