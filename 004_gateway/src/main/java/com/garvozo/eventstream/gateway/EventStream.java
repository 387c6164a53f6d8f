/*
 * Runs one event stream as a tree of stage cells rooted at the source, and tracks its lifecycle
 * state. The constructor links the stages once. The start and stop methods are both synchronized
 * on the instance; they drive the expression factory and the root cell's startup or shutdown while
 * moving the state through STARTING_UP, RUNNING, STOPPING or FAULTED. Every state write goes
 * through a private container that notifies registered listeners only when the value actually
 * changes. Diagnostics and descriptions are snapshots built from the root cell.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventStreamDescription;
import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.gateway.stages.Stage;
import com.garvozo.eventstream.gateway.stages.StageCell;
import com.garvozo.eventstream.gateway.stages.StageContext;
import com.garvozo.eventstream.gateway.util.EventStreamKey;
import com.garvozo.eventstream.stage.StageDiagnostics;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Represents the runtime logic of an EventStream.
 */
public class EventStream {
    private final StageContext context;
    /**
     * Head of the cell tree; startup, shutdown, the diagnostics walk and the description's type id
     * all start from this cell.
     */
    private final StageCell root;

    /**
     * Starts at STOPPED, so a newly built stream already reports isEnabled() as true until
     * something sets DISABLED.
     */
    private final EventStreamStateContainer state;

    public EventStream(
        StageContext context,
        Stage source,
        Stage sourceEncoder,
        Stage batch,
        List<Stage> handlers,
        Stage filter,
        Stage transform,
        Stage transformEncoder,
        Stage onError
    ) {
        this.state = new EventStreamStateContainer(context.key());
        this.context = context;

        // Links follow this chain, not the parameter order: source, source encoder, filter,
        // transform, transform encoder, batch, then onError, each call made on the result of the
        // one before.
        root = new StageCell(source);
        var lastStage = root
            .addStage(sourceEncoder)
            .addStage(filter)
            .addStage(transform)
            .addStage(transformEncoder)
            .addStage(batch)
            .addStage(onError);

        // Every handler is added to the same object returned after onError, so handlers sit side
        // by side downstream of it rather than in a chain; an empty list adds nothing after
        // onError.
        for (Stage handler : handlers) {
            lastStage.addStage(handler);
        }
    }

    public void addStateListener(StateListener listener) {
        state.addListener(listener);
    }

    public void removeStateListener(StateListener listener) {
        state.removeListener(listener);
    }

    /**
     * True for every state but DISABLED, including STOPPED and FAULTED.
     */
    public boolean isEnabled() {
        return state.get() != EventStreamState.DISABLED;
    }

    public String getProject() {
        return context.key().project();
    }

    public String getPath() {
        return context.key().path();
    }

    public EventStreamState getState() {
        return state.get();
    }

    /**
     * Returns whether the stream ended up RUNNING; asking for the current state again only
     * reports, e.g. start(RUNNING) on a running stream returns true without resubscribing.
     */
    public boolean start(EventStreamState startState) {
        synchronized (this) {
            if (state.get() == startState) {
                return state.get() == EventStreamState.RUNNING;
            }

            context.logger().debugf("Starting...");
            // Only RUNNING goes through subscription; any other target state is written directly
            // without starting or shutting down any stage.
            if (startState == EventStreamState.RUNNING) {
                transitionToRunning();
            } else {
                state.set(startState);
            }
            return state.get() == EventStreamState.RUNNING;
        }
    }

    /**
     * Starts the expression factory before the root cell subscribes; when the root reports false
     * the stream lands in FAULTED and that factory is shut down again.
     */
    private void transitionToRunning() {
        state.set(EventStreamState.STARTING_UP);
        context.expressionFactory().startup();

        boolean subscribed = root.startup();
        if (subscribed) {
            context.logger().debug("Started");
            state.set(EventStreamState.RUNNING);
        } else {
            state.set(EventStreamState.FAULTED);
            context.expressionFactory().shutdown();
            context.logger().debug("Start failed. Unable to subscribe Event Stream.");
        }
    }

    /**
     * Fills an insertion-ordered map depth-first from the root, so entries follow link order; a
     * later stage with the same diagnostics name replaces the earlier entry.
     */
    public EventStreamDiagnostics getDiagnostics() {
        Map<String, StageDiagnostics> diagnostics = new LinkedHashMap<>();
        addDiagnostics(root, diagnostics);

        return new EventStreamDiagnostics(
            context.key().project(),
            context.key().path(),
            state.get().name(),
            diagnostics
        );
    }

    public EventStreamDescription getDescription() {
        return new EventStreamDescription(
            getProject(),
            getPath(),
            isEnabled(),
            state.get(),
            root.getTypeId()
        );
    }

    /**
     * Pre-order walk: a cell excluded from diagnostics is skipped itself, but its downstream cells
     * are still visited.
     */
    private void addDiagnostics(StageCell cell, Map<String, StageDiagnostics> allDiagnostics) {
        if (cell.includeDiagnostics()) {
            StageDiagnostics diagnostics = cell.getDiagnostics();
            allDiagnostics.put(diagnostics.name(), diagnostics);
        }

        for (var downstreamCell : cell.downstreamStageCells()) {
            addDiagnostics(downstreamCell, allDiagnostics);
        }
    }

    /**
     * Only a RUNNING stream passes through STOPPING and shuts its stages down; from any other
     * state, FAULTED included, the target state is just written, so listeners see STOPPING only
     * when a shutdown happens.
     */
    public void stop(EventStreamState stopState) {
        synchronized (this) {
            context.logger().debugf("Stopping...");

            if (state.get() == EventStreamState.RUNNING) {
                state.set(EventStreamState.STOPPING);
                unsubscribeEventStream();
            }

            state.set(stopState);
        }
    }

    /**
     * Shuts down in the reverse order of startup, root cell before expression factory, and logs
     * the elapsed milliseconds.
     */
    private void unsubscribeEventStream() {
        final long startTime = System.currentTimeMillis();

        root.shutdown();
        context.expressionFactory().shutdown();

        context.logger().debugf("Unsubscribed in %sms", System.currentTimeMillis() - startTime);
    }

    @FunctionalInterface
    public interface StateListener {
        /**
         * Called on the thread that changed the state, while start or stop still holds the
         * stream's lock.
         */
        void onStateChanged(EventStreamKey key, EventStreamState state);
    }

    private static class EventStreamStateContainer {
        private final LoggerEx logger = LoggerEx.newBuilder().build(EventStreamStateContainer.class);

        /**
         * Lets getState and isEnabled read without taking the stream's lock.
         */
        private final AtomicReference<EventStreamState> state = new AtomicReference<>(EventStreamState.STOPPED);
        private final EventStreamKey key;
        /**
         * Copy-on-write list lets listeners be added or removed during a dispatch; each dispatch
         * iterates the snapshot taken when it began.
         */
        private final List<StateListener> stateChangeListeners = new CopyOnWriteArrayList<>();

        private EventStreamStateContainer(EventStreamKey key) {
            this.key = key;
        }

        public void addListener(StateListener listener) {
            stateChangeListeners.add(listener);
        }

        public void removeListener(StateListener listener) {
            stateChangeListeners.remove(listener);
        }

        public EventStreamState get() {
            return state.get();
        }

        /**
         * getAndSet compares with the value actually replaced, so setting STOPPED while STOPPED
         * logs but notifies nobody.
         */
        public void set(EventStreamState newState) {
            logger.debugf("Setting state to %s", newState);
            var oldState = state.getAndSet(newState);
            if (oldState != newState) {
                dispatchChange(newState);
            }
        }

        /**
         * Listeners run one after another in registration order; an exception from one propagates
         * out of set and the rest are not called.
         */
        private void dispatchChange(EventStreamState state) {
            stateChangeListeners.forEach(listener -> listener.onStateChanged(key, state));
        }
    }

    // region Builder
    public static class Builder {
        private final StageContext context;

        private Stage source;
        private Stage sourceEncoder;
        private Stage batch;
        private List<Stage> handlers;
        private Stage filter;
        private Stage transform;
        private Stage transformEncoder;
        private Stage onError;

        private boolean enabled = true;

        public Builder(StageContext context) {
            this.context = context;
        }

        /**
         * Copies every field, but the handler list is shared by reference, so both builders point
         * at the same list object.
         */
        public Builder(Builder that) {
            this.context = that.context;
            this.source = that.source;
            this.sourceEncoder = that.sourceEncoder;
            this.batch = that.batch;
            this.handlers = that.handlers;
            this.filter = that.filter;
            this.transform = that.transform;
            this.transformEncoder = that.transformEncoder;
            this.onError = that.onError;
            this.enabled = that.enabled;
        }

        public Builder sourceStage(Stage source) {
            this.source = source;
            return this;
        }

        public Builder sourceEncoderStage(Stage sourceEncoder) {
            this.sourceEncoder = sourceEncoder;
            return this;
        }

        public Builder handlerStages(List<Stage> handlerStages) {
            this.handlers = handlerStages;
            return this;
        }

        public Builder batchStage(Stage batchStage) {
            this.batch = batchStage;
            return this;
        }

        public Builder filterStage(Stage filterStage) {
            this.filter = filterStage;
            return this;
        }

        public Builder transformStage(Stage transformStage) {
            this.transform = transformStage;
            return this;
        }

        public Builder transformEncoderStage(Stage transformEncoder) {
            this.transformEncoder = transformEncoder;
            return this;
        }

        public Builder onErrorStage(Stage onError) {
            this.onError = onError;
            return this;
        }

        /**
         * Each required stage left unset throws NullPointerException with its message; the context
         * always comes from the constructor.
         */
        public EventStream build() {
            Objects.requireNonNull(source, "Source must be set.");
            Objects.requireNonNull(sourceEncoder, "SourceEncoder must be set.");
            Objects.requireNonNull(batch, "Batch must be set.");
            Objects.requireNonNull(handlers, "Handlers must be set.");
            Objects.requireNonNull(filter, "Filter must be set.");
            Objects.requireNonNull(transform, "Transform must be set.");
            Objects.requireNonNull(onError, "OnError must be set.");

            return new EventStream(
                context,
                source,
                sourceEncoder,
                batch,
                handlers,
                filter,
                transform,
                transformEncoder,
                onError
            );
        }
    }
    // endregion Builder
}
