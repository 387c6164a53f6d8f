/*
 * Builds a tree of stages. Each cell wraps one stage, owns the cells below it, and subscribes
 * itself to its stage so that whatever the stage forwards fans out to those children. Startup is
 * depth-first: children start before the parent's onSubscribed. Shutdown unsubscribes the parent
 * first and then walks down. Forwarded events are split once per child, an event forwarded by a
 * leaf stage is completed as handled, and an ABORT from one child completes the copies for later
 * siblings as aborted.
 */
package com.garvozo.eventstream.gateway.stages;

import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.stage.StageDiagnostics;
import com.garvozo.eventstream.stage.StageState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Wrapper class used to manage the lifecycle of a stage.
 *
 * A stage cell manages the following actions
 * <ol>
 *     <li>Pair a stage with any downstream stages</li>
 *     <li>Process an incoming event by delegating to the stage.</li>
 *     <li>Forwarding processed event to the downstream stages.</li>
 *     <li>Startup and shutdown</li>
 * </ol>
 */
public class StageCell {

    private final Stage stage;
    /**
     * Order matters: siblings receive split events in insertion order, and an ABORT affects only
     * the children after the one that returned it.
     */
    private final List<StageCell> downstreamStageCells = new ArrayList<>();

    public StageCell(Stage stage) {
        this.stage = stage;
    }

    public List<StageCell> downstreamStageCells() {
        // The live list is returned, so callers can change this cell's children.
        return downstreamStageCells;
    }

    public StageCell addStage(Stage stage) {
        if (stage == null) {
            throw new IllegalStateException("Stage cannot be null.");
        }
        StageCell cell = new StageCell(stage);
        downstreamStageCells.add(cell);
        return cell;
    }

    public StageDiagnostics getDiagnostics() {
        return stage.getDiagnostics();
    }

    public String getTypeId() {
        return stage.getTypeId();
    }

    public boolean includeDiagnostics() {
        return stage.includeDiagnostics();
    }

    /**
     * Subscribe this cell to the events its stage forwards, start all downstream cells, and call the
     * stage's onSubscribed()
     *
     * @return true if stage and all downstream stages subscribed successfully.
     */
    public boolean startup() {
        // This cell subscribes first so the stage's forwards reach it; onSubscribed runs only
        // after the children start.
        stage.subscribe(this::onForward);
        boolean allDownstreamStagesStarted = true;
        for (StageCell cell : downstreamStageCells) {
            // The recursive call is placed before the && so every child is started even after an
            // earlier one fails.
            allDownstreamStagesStarted = cell.startup() && allDownstreamStagesStarted;
        }

        if (allDownstreamStagesStarted) {
            try {
                stage.onSubscribed();
            } catch (Exception ex) {
                // If onSubscribed throws, this stage and all its children are shut down before the
                // stage is marked faulted.
                shutdown();
                stage.setStatus(StageState.faulted(ex));
            }
        }
        // A faulted status from any source counts here, including a FaultedStage or a stage that
        // faulted itself inside onSubscribed.
        boolean selfIsStarted = !(stage.getStatus() instanceof StageState.Faulted);
        return allDownstreamStagesStarted && selfIsStarted;
    }

    public void shutdown() {
        try {
            // get() blocks until the stage's unsubscribe future completes, for a source stage
            // after its shutdown event has passed the downstream cells.
            EventResult result = stage.onUnsubscribe().get();
            stage.log().debug("Unsubscribe success, result=%s".formatted(result));
        } catch (InterruptedException | ExecutionException e) {
            stage.log().error("Unable to unsubscribe.", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        // With the subscriber cleared, later forwards from this stage go nowhere, because
        // SafeSubscriber skips a null subscriber.
        stage.subscribe(null);
        downstreamStageCells.forEach(StageCell::shutdown);
    }

    private void onForward(StageEvent event) {
        if (downstreamStageCells.isEmpty()) {
            // A leaf completes whatever its stage forwarded, so the result names that last stage.
            event.complete(EventResult.handled(stage.getId()));
            return;
        }

        // split yields one event per child, index-aligned with downstreamStageCells.
        List<StageEvent> events = event.split(downstreamStageCells.size());
        Stage.ProcessResult processResult = Stage.ProcessResult.CONTINUE;

        if (event instanceof StageEvent.Submit) {
            for (int i = 0; i < downstreamStageCells.size(); i++) {
                StageCell cell = downstreamStageCells.get(i);
                switch (processResult) {
                    // Once a child returns ABORT the variable stays ABORT, so the event for each
                    // later sibling is completed as aborted instead of processed.
                    case CONTINUE -> processResult = cell.processEvent(events.get(i));
                    case ABORT -> {
                        // complete the event as aborted
                        EventResult completeResult = EventResult.aborted(
                            cell.stage.getId(),
                            new IllegalStateException("Previous Stage aborted processing.")
                        );
                        events.get(i).complete(completeResult);
                    }
                }
            }
        } else if (event instanceof StageEvent.Shutdown) {
            for (int i = 0; i < downstreamStageCells.size(); i++) {
                // A shutdown is passed to every child regardless of what their process calls
                // return.
                downstreamStageCells.get(i).processEvent(events.get(i));
            }
        }
    }

    private Stage.ProcessResult processEvent(StageEvent event) {
        return stage.process(event);
    }
}
