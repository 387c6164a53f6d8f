/*
 * Completes a failed submit at once, never retrying: abort mode records an error and returns
 * ABORT, while ignore mode marks it handled and returns CONTINUE.
 */
package com.garvozo.eventstream.gateway.stages.handler;

import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.gateway.stages.Stage;
import com.garvozo.eventstream.gateway.stages.StageEvent;

public class SimpleFailureStrategy extends FailureStrategy {

    public static FailureStrategy abort(String stageId) {
        return new SimpleFailureStrategy(stageId, true);
    }

    public static FailureStrategy ignore(String stageId) {
        return new SimpleFailureStrategy(stageId, false);
    }

    private final boolean abort;

    private SimpleFailureStrategy(String stageId, boolean abort) {
        super(stageId);
        this.abort = abort;
    }

    @Override
    void startedProcessing() {}

    @Override
    protected void onShutdown(StageEvent.Shutdown shutdown) {
        // Every shutdown is completed as aborted with an IllegalStateException, in both modes.
        EventResult result = EventResult.aborted(stageId, new IllegalStateException("Event Stream shutdown"));
        shutdown.complete(result);
    }

    @Override
    Stage.ProcessResult processError(StageEvent.Submit submit, Throwable ex) {
        // For example, an ignore strategy turns any exception into a handled result, so the
        // pipeline carries on.
        EventResult result = abort ? EventResult.error(stageId, ex) : EventResult.handled(stageId);
        submit.complete(result);
        return abort ? Stage.ProcessResult.ABORT : Stage.ProcessResult.CONTINUE;
    }
}
