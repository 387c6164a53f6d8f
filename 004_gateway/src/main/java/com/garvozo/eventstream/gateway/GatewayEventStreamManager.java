/*
 * Runs the gateway's event streams, one cell per project resource. A stream reaches the RUNNING
 * state only when it is enabled, the trial has not expired and this node is the hot redundancy
 * peer. Project resource lifecycle events and license or redundancy changes all become tasks
 * submitted to a scheduler under the stream's key. The cell map is guarded by its own monitor and
 * keyed by lowercased keys, while each cell guards its start and stop under its own lock. startup
 * installs the lifecycle callback, and shutdown schedules one removal task per cell and waits for
 * all of them before stopping the scheduler.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.EventStreamDescription;
import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.EventStreamResource;
import com.garvozo.eventstream.EventStreamRunConfig;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpressionFactory;
import com.garvozo.eventstream.gateway.encoding.EncoderRegistry;
import com.garvozo.eventstream.gateway.eventbus.EventStreamEventBus;
import com.garvozo.eventstream.gateway.eventbus.GanEventStreamEventBus;
import com.garvozo.eventstream.gateway.expression.GatewayEventStreamExpressionFactory;
import com.garvozo.eventstream.gateway.handlers.HandlerRegistry;
import com.garvozo.eventstream.gateway.project.EventStreamProjectLifecycleFactory;
import com.garvozo.eventstream.gateway.project.ResourceLifecycleEvent;
import com.garvozo.eventstream.gateway.sources.SourceRegistry;
import com.garvozo.eventstream.gateway.stages.handler.FailureStrategy;
import com.garvozo.eventstream.gateway.util.EventStreamKey;
import com.garvozo.eventstream.gateway.util.LastSourceEventCache;
import com.garvozo.eventstream.scripting.PyEventPayload;
import com.garvozo.eventstream.stage.StageDiagnostics;
import com.garvozo.eventstream.stage.StageState;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.metro.utils.NamedThreadFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Nullable;
import org.python.core.Py;
import org.slf4j.MDC;

class GatewayEventStreamManager implements EventStreamManager {

    private final LoggerEx log = LoggerEx.newBuilder().build(GatewayEventStreamManager.class);
    private final RedundancyStateListener redundancyStateListener = new RedundancyListener();
    private final EventStreamRegistries registries;
    private final EventStreamProjectLifecycleFactory lifecycleFactory;
    private final EventStreamFactory eventStreamFactory;
    private final EventStreamEventBus eventBus;
    private final RedundancyManager redundancyManager;
    /**
     * Tasks are submitted per stream key; processProjectEvent, startupEventStream and
     * shutdownEventStream call requireInQueue and are reached only through tasks scheduled here.
     */
    private final KeyedSerialScheduler<EventStreamKey> scheduler;
    /**
     * Keys are stored lowercased and every lookup lowercases too, so a project or path that
     * differs only in case maps to the same cell; every access synchronizes on the map itself.
     */
    @GuardedBy("eventStreams") private final Map<EventStreamKey, EventStreamCell> eventStreams = new HashMap<>();
    /**
     * Written by startup and shutdown outside the scheduler's tasks and read inside them, hence
     * volatile; startupEventStream uses it to decide whether a new cell may start.
     */
    private volatile boolean started = false;
    /**
     * Last license flag; the redundancy listener reuses it because a redundancy change only
     * supplies the activity level.
     */
    private volatile boolean trialExpired = false;
    private final EventStream.StateListener stateListener;
    private final EventStreamExpressionFactory expressionFactory;


    public GatewayEventStreamManager(
        EventStreamProjectLifecycleFactory lifecycleFactory,
        EventStreamFactory eventStreamFactory,
        EventStreamRegistries registries,
        EventStreamEventBus eventBus,
        RedundancyManager redundancyManager,
        EventStream.StateListener stateListener,
        KeyedSerialScheduler<EventStreamKey> scheduler,
        EventStreamExpressionFactory expressionFactory
    ) {
        this.lifecycleFactory = lifecycleFactory;
        this.eventStreamFactory = eventStreamFactory;
        this.registries = registries;
        this.eventBus = eventBus;
        this.redundancyManager = redundancyManager;
        this.stateListener = stateListener;
        this.scheduler = scheduler;
        this.expressionFactory = expressionFactory;
    }

    @Override public EventStreamExpressionFactory getExpressionFactory() {
        return expressionFactory;
    }

    public void startup(boolean trialExpired) {
        log.info("Started");
        // Set before the lifecycle callback is installed, so events the lifecycle factory delivers
        // during its own startup create cells that are allowed to start.
        this.started = true;
        this.trialExpired = trialExpired;
        // Registers the PyEventPayload adapter with Jython so event payloads can be adapted for
        // scripts.
        Py.getAdapter().addPreClass(new PyEventPayload.Adapter());
        eventBus.startup(this);
        redundancyManager.addRedundancyStateListener(redundancyStateListener);
        // The callback only converts the event into a task for its key, so the event is processed
        // on the scheduler rather than on the lifecycle factory's thread.
        lifecycleFactory.setCallback(event -> {
            var key = EventStreamKey.fromResource(event.projectResourceId());
            scheduler.schedule(key, createProjectEventTask(key, event));
        });
        lifecycleFactory.startup();
    }

    public void onLicenseStateChanged(boolean trialExpired) {
        log.debug("License state changed, trialExpired=%s".formatted(trialExpired));
        this.trialExpired = trialExpired;
        // Reads the redundancy manager's current activity so both flags handed to the tasks are
        // current.
        notifyStateChange(trialExpired, redundancyManager.isActive());
    }

    public void shutdown() {
        log.info("Shutdown");
        // Cleared first so that a startup task still queued for some key builds a cell that does
        // not start.
        started = false;
        eventBus.shutdown();
        redundancyManager.removeRedundancyStateListener(redundancyStateListener);
        // Removing the callback before the lifecycle factory shuts down keeps its events from
        // scheduling new tasks while the cells are being removed.
        lifecycleFactory.setCallback(null);
        lifecycleFactory.shutdown();
        List<Pair<EventStreamKey, KeyedSerialScheduler.Task>> shutdownTasks;

        // Keys are rebuilt from each cell's resource ID while the lock is held; the tasks are only
        // scheduled after the lock is released.
        synchronized (eventStreams) {
            shutdownTasks = eventStreams.values().stream()
                .map(cell -> {
                    var key = EventStreamKey.fromResource(cell.resourceId);
                    return Pair.of(key, createManagerShutdownTask(key));
                }).toList();
        }
        var shutdownFutures = shutdownTasks.stream()
            .map(pair -> scheduler.schedule(pair.getLeft(), pair.getRight()))
            .toArray(CompletableFuture[]::new);
        // Waits for every per-key shutdown task before stopping the scheduler, so each one runs
        // first; with no cells the array is empty and allOf completes at once.
        CompletableFuture.allOf(shutdownFutures).join();
        scheduler.shutdown();
    }


    //
    // EventStreamManager Interface
    //
    @Override
    public SourceRegistry getSourceRegistry() {
        return registries.source();
    }

    @Override
    public HandlerRegistry getHandlerRegistry() {
        return registries.handler();
    }

    @Override
    public EncoderRegistry getEncoderRegistry() {
        return registries.encoder();
    }

    @Override
    public List<EventStreamDescription> listAllEventStreams() {
        synchronized (eventStreams) {
            return eventStreams.values().stream()
                .map(EventStreamCell::getDescription)
                .toList();
        }
    }

    @Override
    public List<EventStreamDescription> listEventStreams(String project) {
        synchronized (eventStreams) {
            // Compares the project ignoring case, matching the lowercased keys stored in the map.
            return eventStreams.entrySet().stream()
                .filter(entry -> entry.getKey().project().equalsIgnoreCase(project))
                .map(entry -> entry.getValue().getDescription())
                .toList();
        }
    }

    @Override
    public Future<EventResult> publishEvent(
        String project,
        String path,
        String message,
        boolean ack,
        @Nullable String gatewayId
    ) {
        // Delivery goes through the event bus, not the cell map, and the optional gateway ID is
        // passed along with the payload; the returned future comes from the bus.
        return eventBus.send(new EventStreamEventBus.Payload(project, path, message, ack, gatewayId));
    }

    @Override
    @Nullable
    public EventStreamDiagnostics getDiagnostics(String project, String path) {
        EventStreamKey key = new EventStreamKey(project, path);
        EventStreamCell eventStream;
        synchronized (eventStreams) {
            eventStream = eventStreams.get(key.lowercase());
        }
        // Returns null when no cell exists for the key, whether it was never created or has
        // already been shut down.
        if (eventStream == null) return null;
        return eventStream.getDiagnostics();
    }

    @Override
    public EventStreamState getState(String project, String path) {
        EventStreamKey key = new EventStreamKey(project, path);
        EventStreamCell eventStream;
        synchronized (eventStreams) {
            eventStream = eventStreams.get(key.lowercase());
        }
        // Same lookup as getDiagnostics; a missing stream yields null rather than a state.
        if (eventStream == null) return null;
        return eventStream.getState();
    }

    @Override
    public EventStreamDiagnostics runEventStream(
        String project,
        String path,
        EventStreamConfig config,
        EventStreamRunConfig runConfig
    ) {
        // The MDC project and path entries tag log lines written during this run and are removed
        // when the block exits.
        try (
            var ignored = MDC.putCloseable("project", project);
            var ignored2 = MDC.putCloseable("path", path)
        ) {
            var resourceId = new ResourceId(project, EventStreamResource.TYPE, path);
            // The stream built here is never put in the cell map, and this call adds no state
            // listener, so listing and diagnostics lookups do not see it.
            var eventStream = eventStreamFactory.create(resourceId, config, runConfig);
            // Started and immediately stopped in the same call, so the returned diagnostics
            // describe one start attempt and its shutdown.
            eventStream.start(EventStreamState.RUNNING);
            eventStream.stop(EventStreamState.STOPPED);
            return eventStream.getDiagnostics();
        }
    }


    //
    // EventStream Lifecycle
    //

    // Exactly what type of lifecycle event are we processing
    private void processProjectEvent(EventStreamKey key, ResourceLifecycleEvent<EventStreamConfig> event) {
        // Startup, Created and Modified all go to startupEventStream, which replaces any existing
        // cell, while Deleted and Shutdown both remove it; any other event type is ignored.
        scheduler.requireInQueue();
        if (event instanceof ResourceLifecycleEvent.Startup<EventStreamConfig > startup) {
            startupEventStream(event.projectResourceId(), key, startup.config());
        } else if (event instanceof ResourceLifecycleEvent.Created<EventStreamConfig > created) {
            startupEventStream(event.projectResourceId(), key, created.config());
        } else if (event instanceof ResourceLifecycleEvent.Modified<EventStreamConfig > modified) {
            startupEventStream(modified.projectResourceId(), key, modified.config());
        } else if (event instanceof ResourceLifecycleEvent.Deleted) {
            shutdownEventStream(key);
        } else if (event instanceof ResourceLifecycleEvent.Shutdown) {
            shutdownEventStream(key);
        }
    }

    /**
     * Creates a new Event Stream Cell, replacing any previous cell with the same key.
     * Shuts down the previous cell if it exists.
     * Starts the new cell if it has already be initialized.
     *
     * @param resourceId The resource ID of the event stream
     * @param key The key of the event stream
     * @param config The configuration of the event stream
     */
    private void startupEventStream(ResourceId resourceId, EventStreamKey key, EventStreamConfig config) {
        scheduler.requireInQueue();
        EventStreamCell newCell;
        EventStreamCell previousCell;
        synchronized (eventStreams) {
            // The cell's constructor already creates the event stream through the factory, so that
            // creation happens while the map lock is held.
            newCell = new EventStreamCell(resourceId, config, eventStreamFactory, stateListener);
            previousCell = eventStreams.put(key.lowercase(), newCell);
        }
        if (previousCell != null) {
            // The replaced cell is stopped outside the map lock; the new cell has not started yet,
            // so the two streams never run at once from this path.
            previousCell.shutdown();
        }

        // If the manager has not started, the cell records the flags but stays unstarted, and
        // state-change tasks pass start as false. Only a later lifecycle event that builds a new
        // cell can start the stream.
        boolean shouldStart = started;
        var cellStarted = newCell.onStateChanged(shouldStart, trialExpired, redundancyManager.isActive());

        // If we have started but the stream has not started, and we started the cell,
        // that means that it was faulted.
        if (shouldStart && !cellStarted) {
            // Only stages whose state is Faulted are logged, so a stream that did not start for
            // another reason, such as being disabled, logs nothing here.
            logFaulted(key, newCell.getEventStream());
        }
    }

    private void logFaulted(EventStreamKey key, EventStream eventStream) {
        var allDiagnostics = eventStream.getDiagnostics();
        // Writes one error line per faulted stage, with the stage name and fault message, under
        // the stream's MDC tags.
        for (var diagnostics : allDiagnostics.stageDiagnostics().values()) {
            var state = diagnostics.state();
            if (state instanceof StageState.Faulted faulted) {
                withMdc(key, () -> log.error("Failed to start Event Stream due to faulted stage [%s] : %s project=%s, path=%s".formatted(diagnostics.name(), faulted.message(), key.project(), key.path())));
            }
        }
    }

    private void shutdownEventStream(EventStreamKey key) {
        scheduler.requireInQueue();
        EventStreamCell shutdownCell;
        synchronized (eventStreams) {
            shutdownCell = eventStreams.remove(key.lowercase());
        }

        // A missing cell is a no-op, so a Deleted event followed by a Shutdown event for the same
        // key does nothing the second time.
        if (shutdownCell != null) {
            withMdc(key, () -> log.debug("Shutting down Event Stream"));
            shutdownCell.shutdown();
        }
    }

    /**
     * Notifies all known event streams of a state change.
     * Will asynchronously determine the new state of each stream, and start/stop the stream as needed.
     *
     * @param trialExpired True if the trial has expired
     * @param isActive True if the event stream active node
     */
    private void notifyStateChange(boolean trialExpired, boolean isActive) {
        List<EventStreamCell> allCells;
        synchronized (eventStreams) {
            // Cells are copied under the lock and tasks scheduled outside it; the flags are
            // captured now, so each task applies the values from the moment of the change.
            allCells = new ArrayList<>(eventStreams.values());
        }
        for (var cell : allCells) {
            var key = EventStreamKey.fromResource(cell.resourceId);
            scheduler.schedule(key, createStateChangeTask(cell, trialExpired, isActive));
        }
    }

    private void withMdc(EventStreamKey key, Runnable runnable) {
        try (
            var ignored = MDC.putCloseable("project", key.project());
            var ignored2 = MDC.putCloseable("path", key.path())
        ) {
            runnable.run();
        }
    }


    //
    // Inner Classes
    //
    private KeyedSerialScheduler.Task createStateChangeTask(EventStreamCell cell, boolean trialExpired, boolean isActive) {
        return new KeyedSerialScheduler.Task() {
            @Override
            public String description() {
                return "Manager State Change: trialExpired=%s, isActive=%s".formatted(trialExpired, isActive);
            }

            @Override
            public void run() {
                // Passes start as false, so a state change only re-evaluates a cell the manager
                // already started. For a replaced or shut-down cell, started is false, so the call
                // records the flags and returns false.
                cell.onStateChanged(false, trialExpired, isActive);
            }
        };
    }

    private KeyedSerialScheduler.Task createProjectEventTask(EventStreamKey key, ResourceLifecycleEvent<EventStreamConfig > event) {
        return new KeyedSerialScheduler.Task() {
            @Override
            public String description() {
                return event.getClass().getSimpleName();
            }

            @Override
            public void run() {
                // Runs the lifecycle dispatch from the scheduler's task, where requireInQueue
                // expects it.
                GatewayEventStreamManager.this.processProjectEvent(key, event);
            }
        };
    }

    private KeyedSerialScheduler.Task createManagerShutdownTask(EventStreamKey key) {
        return new KeyedSerialScheduler.Task() {
            @Override
            public String description() {
                return "Manager Shutdown";
            }

            @Override
            public void run() {
                // Goes through shutdownEventStream so the cell is removed from the map as well as
                // stopped.
                GatewayEventStreamManager.this.shutdownEventStream(key);
            }
        };
    }



    /**
     * A glue record that lets us track state about each event stream without parsing diagnostics
     */
    private static class EventStreamCell {
        private final ResourceId resourceId;
        private final EventStreamConfig config;
        private final EventStreamFactory factory;
        private final EventStream.StateListener stateListener;
        /**
         * Taken from the config at construction; a disabled cell is still created and registered,
         * but getState always computes DISABLED for it.
         */
        private final boolean enabled;
        /**
         * Set once the manager tells the cell to start and cleared only by shutdown.
         */
        private boolean started;
        /**
         * Result of the last start call on the current stream instance, not the stream's own
         * reported state.
         */
        private boolean streamRunning;
        private boolean trialExpired;
        private boolean isActive;
        /**
         * volatile because the getters read it without the cell lock while onStateChanged may swap
         * in a new instance.
         */
        private volatile EventStream eventStream;

        private EventStreamCell(
            ResourceId resourceId,
            EventStreamConfig config,
            EventStreamFactory factory,
            EventStream.StateListener stateListener
        ) {
            this.resourceId = resourceId;
            this.config = config;
            this.factory = factory;
            this.stateListener = stateListener;
            // The stream and its listener are created here rather than on start, so a cell in the
            // map always has a stream to describe and diagnose, even before it runs.
            this.eventStream = createEventStream();
            this.enabled = config.enabled();
        }

        private EventStream createEventStream() {
            var eventStream = factory.create(resourceId, config);
            eventStream.addStateListener(stateListener);
            return eventStream;
        }

        public EventStream getEventStream() {
            return eventStream;
        }

        public EventStreamDescription getDescription() {
            return eventStream.getDescription();
        }

        public EventStreamDiagnostics getDiagnostics() {
            return eventStream.getDiagnostics();
        }

        /**
         * The event stream's view of what state we're in
         */
        public EventStreamState getState() {
            return eventStream.getState();
        }

        /**
         * Receives updated start and state information for this event stream.
         * (Re)starts the event stream if necessary.
         *
         * @param start     True if this cell was told to start by the manager, false if it is just receiving and
         *                  updated state
         * @param trialExpired True if the trial has expired
         * @param isActive  True if the current node is active
         * @return True if the event stream is running
         */
        public boolean onStateChanged(boolean start, boolean trialExpired, boolean isActive) {
            // Example: a started cell running with trialExpired=false and isActive=true receives
            // isActive=false. newState is INACTIVE, so the running stream is stopped with INACTIVE
            // and replaced by a fresh instance. That instance is then started with INACTIVE, and
            // the result becomes streamRunning.
            synchronized (this) {
                // Early bail if nothing has changed
                if (started && this.trialExpired == trialExpired && this.isActive == isActive) {
                    // A repeated notification with the same flags therefore does not retry a
                    // stream whose last start failed.
                    return streamRunning;
                }

                // Once start has been told to us at least once, it stays true.
                started |= start;
                this.trialExpired = trialExpired;
                this.isActive = isActive;


                if (!started) {
                    return false;
                } else {
                    // When the stream is running and the new state is still RUNNING, no branch
                    // applies and the running stream is left as it is.
                    var newState = getState(trialExpired, isActive);
                    // Someone disabled us while we're running, shutdown and create a new eventStream as it may have
                    // been started and failed a fresh eventStream instance is preferable
                    if (streamRunning && newState != EventStreamState.RUNNING) {
                        shutdownStream(newState);
                        eventStream = createEventStream();
                        startEventStream(newState);
                    } else if (!streamRunning && newState == EventStreamState.RUNNING) {
                        // Whenever the stream is not running, start is called with the computed
                        // state, RUNNING or not, on the same instance, so an earlier failed start
                        // gets another attempt.
                        startEventStream(newState);
                    } else if (!streamRunning) {
                        // Attempt again to start the event stream
                        startEventStream(newState);
                    }
                }
                return streamRunning;
            }
        }

        public void shutdown() {
            synchronized (this) {
                // Clearing started means later state-change tasks holding this cell do nothing,
                // since they pass start as false.
                started = false;
                shutdownStream(EventStreamState.STOPPED);
            }
        }

        private void startEventStream(EventStreamState state) {
            synchronized (this) {
                // A false return leaves streamRunning false, which startupEventStream treats as a
                // failed start.
                streamRunning = eventStream.start(state);
            }
        }

        private void shutdownStream(EventStreamState state) {
            synchronized (this) {
                if (streamRunning) {
                    streamRunning = false;
                    // Stop is called only on a stream whose last start returned true; the listener
                    // is detached either way, so a stopped or replaced stream no longer reaches
                    // the state listener.
                    eventStream.stop(state);
                }
                eventStream.removeStateListener(stateListener);
            }
        }

        private EventStreamState getState(boolean trialExpired, boolean isActive) {
            // Example: an enabled stream with the trial valid on a passive node gives INACTIVE; a
            // disabled stream gives DISABLED whatever the other flags are.
            return !enabled ? EventStreamState.DISABLED :
                trialExpired ? EventStreamState.TRIAL_EXPIRED :
                    !isActive ? EventStreamState.INACTIVE :
                        EventStreamState.RUNNING;
        }
    }


    /**
     * Notify all event streams of redundancy state change
     */
    private class RedundancyListener implements RedundancyStateListener {
        @Override
        public void redundancyStateChanged(RedundancyState newState) {
            // Only a hot activity level counts as active; the trial flag comes from the last
            // license notification.
            var isActive = newState.getActivityLevel().isHot();
            notifyStateChange(trialExpired, isActive);
        }

        @Override
        public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {}
    }


    /**
     * Factory method for creating the manager from scratch / default config
     * @param context The gateway context
     * @return The manager
     */
    public static GatewayEventStreamManager create(GatewayContext context) {
        // This cached pool, with threads named event-stream, is shared by the event bus and the
        // stream factory.
        var executor = Executors.newCachedThreadPool(new NamedThreadFactory("event-stream"));
        var lifecycleFactory = new EventStreamProjectLifecycleFactory(context.getProjectManager());
        var eventBus = new GanEventStreamEventBus(executor, context.getGatewayNetworkManager());
        // The same last-event cache goes to the source registry and the stream factory, and the
        // same encoder registry to sources, expressions and the registries record.
        var lastEventCache = new LastSourceEventCache();
        var encoderRegistry = new EncoderRegistry();
        var registries = new EventStreamRegistries(
            new SourceRegistry(eventBus, lastEventCache, encoderRegistry, context.getTagManager()),
            new HandlerRegistry(context, eventBus),
            encoderRegistry
        );
        var expressionFactory = new GatewayEventStreamExpressionFactory(encoderRegistry, context);
        var eventStreamFactory = new EventStreamFactory(
            executor,
            context.getScheduledExecutorService(),
            context.getMetricRegistry(),
            registries,
            context::getScriptManager,
            expressionFactory,
            lastEventCache,
            FailureStrategy.FACTORY
        );
        var pushPublisher = new EventStreamPushPublisher(context);
        // The scheduler gets its own cached pool, separate from the one the streams use.
        var scheduler = new KeyedSerialScheduler<EventStreamKey>(Executors.newCachedThreadPool());
        var log = LoggerEx.newBuilder().build(GatewayEventStreamManager.class);
        // Every stream state change is logged at debug level and pushed to designer sessions as a
        // status message with no status text.
        EventStream.StateListener stateListener = (key, state) -> {
            log.debug("Event Stream state changed: %s -> %s".formatted(key, state));
            pushPublisher.sendStatus(key, state);
        };
        return new GatewayEventStreamManager(
            lifecycleFactory,
            eventStreamFactory,
            registries,
            eventBus,
            context.getRedundancyManager(),
            stateListener,
            scheduler,
            expressionFactory
        );
    }
}
