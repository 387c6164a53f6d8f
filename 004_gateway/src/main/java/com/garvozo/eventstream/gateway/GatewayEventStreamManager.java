package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.EventStreamDescription;
import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.EventStreamResource;
import com.garvozo.eventstream.EventStreamRunConfig;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.config.EventStreamConfig;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;
import org.python.core.Py;
import org.slf4j.MDC;

/**
 * Manages individual event streams in the Gateway
 * <p>
 * Maintains a map of all event streams in the system, keyed by project and path.
 * </p>
 */
class GatewayEventStreamManager implements EventStreamManager {

    private final LoggerEx log = LoggerEx.newBuilder().build(GatewayEventStreamManager.class);

    // Redundancy Support
    private final RedundancyStateListener redundantStateListener = new RedundancyListener();

    private final EventStreamRegistries registries;
    private final EventStreamProjectLifecycleFactory lifecycleFactory;
    private final EventStreamFactory eventStreamFactory;
    private final EventStreamEventBus eventBus;
    private final RedundancyManager redundancyManager;

    /**
     * Keys are stored lowercased, so every put, get and remove goes through key.lowercase() and
     * lookups ignore case.
     */
    @GuardedBy("eventStreams")
    private final Map<EventStreamKey, EventStreamCell> eventStreams;

    // Volatile since it is read from redundancy and project event callbacks
    private volatile boolean trialExpired = false;

    /**
     * One listener is shared by every stream the cells create, and each state change is logged and
     * pushed to sessions.
     */
    private final EventStream.StateListener stateListener;

    public GatewayEventStreamManager(EventStreamProjectLifecycleFactory lifecycleFactory,
                                     EventStreamFactory eventStreamFactory,
                                     EventStreamRegistries registries,
                                     EventStreamEventBus eventBus,
                                     RedundancyManager redundancyManager,
                                     EventStreamPushPublisher publisher) {
        eventStreams = new HashMap<>();
        this.lifecycleFactory = lifecycleFactory;
        this.eventStreamFactory = eventStreamFactory;
        this.registries = registries;
        this.eventBus = eventBus;
        this.redundancyManager = redundancyManager;

        stateListener = (key, state) -> {
            log.debug("Event Stream state changed: %s -> %s".formatted(key, state));
            publisher.sendStatus(key, state);
        };
    }

    public void startup(boolean trialExpired) {
        log.info("Started");

        // The trial flag is set before the lifecycle callback is installed, so streams started
        // from Startup events already see it.
        this.trialExpired = trialExpired;

        // The Jython adapter for event payloads is registered before any stream is started.
        Py.getAdapter().addPreClass(new PyEventPayload.Adapter());

        eventBus.startup(this);

        // Register interest in redundancy state changes so we can properly set the state of the event
        // streams depending on the current status of the redundancy manager
        redundancyManager.addRedundancyStateListener(redundantStateListener);

        // The callback must be set before lifecycleFactory.startup, so that the events it emits
        // reach processProjectEvent.
        lifecycleFactory.setCallback(this::processProjectEvent);
        lifecycleFactory.startup();
    }

    public void onLicenseStateChanged(boolean trialExpired) {
        log.debug("License state changed, trialExpired=%s".formatted(trialExpired));
        this.trialExpired = trialExpired;
        List<EventStreamCell> allCells;
        synchronized (eventStreams) {
            // Cells are copied under the lock and updated outside it, because updateState may stop
            // and recreate a stream.
            allCells = new ArrayList<>(eventStreams.values());
        }

        allCells.forEach(cell -> cell.updateState(trialExpired, redundancyManager.isActive()));
    }

    public void shutdown() {
        log.info("Shutdown");

        // Event sources (bus, redundancy, project callbacks) are detached first, and only then are
        // the remaining cells shut down and cleared.
        eventBus.shutdown();

        redundancyManager.removeRedundancyStateListener(redundantStateListener);

        lifecycleFactory.setCallback(null);
        lifecycleFactory.shutdown();

        synchronized (eventStreams) {
            eventStreams.values().forEach(EventStreamCell::shutdown);
            eventStreams.clear();
        }
    }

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
            // The list is built inside the lock, so it reflects a single state of the map.
            return eventStreams.values().stream()
                .map(EventStreamCell::getDescription)
                .toList();
        }
    }

    @Override
    public List<EventStreamDescription> listEventStreams(String project) {
        synchronized (eventStreams) {
            // The project match ignores case, because map keys are stored lowercased.
            return eventStreams.entrySet().stream()
                .filter(entry -> entry.getKey().project().equalsIgnoreCase(project))
                .map(entry -> entry.getValue().getDescription())
                .toList();
        }
    }

    /**
     * Publish the given message to the event stream at the given path.
     *
     * @param project   the name of the project containing the event stream
     * @param path      the path of the event stream
     * @param message   the message to transmit
     * @param waitAck   whether to wait for an ACK
     * @param gatewayId which gateway to send the event
     * @return a future that will resolve with the result of the event
     */
    @Override
    public Future<EventResult> publishEvent(String project, String path, String message, boolean waitAck, @Nullable String gatewayId) {
        return eventBus.send(new EventStreamEventBus.Payload(project, path, message, waitAck, gatewayId));
    }

    @Override
    public @Nullable EventStreamDiagnostics getDiagnostics(String project, String path) {
        EventStreamKey key = new EventStreamKey(project, path);
        // The lookup uses the lowercased key, which is the form stored in the map.
        EventStreamCell eventStream = eventStreams.get(key.lowercase());
        if (eventStream == null) {
            return null;
        }
        return eventStream.getDiagnostics();
    }

    @Override
    public EventStreamState getState(String project, String path) {
        EventStreamKey key = new EventStreamKey(project, path);

        EventStreamCell eventStream;
        synchronized (eventStreams) {
            eventStream = eventStreams.get(key.lowercase());
        }

        // A key with no registered stream yields null.
        if (eventStream == null) {
            return null;
        }

        return eventStream.getState();
    }

    @Override
    public EventStreamDiagnostics runEventStream(String project, String path, EventStreamConfig config, EventStreamRunConfig runConfig) {
        // Project and path are tagged on every log line from this run, and both entries are
        // removed when the block exits, even on exception.
        try (MDC.MDCCloseable _a = MDC.putCloseable("project", project);
             MDC.MDCCloseable _b = MDC.putCloseable("path", path)) {

            ResourceId resourceId = new ResourceId(project, EventStreamResource.TYPE, path);
            // This stream is built with runConfig and never placed in eventStreams, so it runs
            // apart from any registered stream at the same path.
            EventStream eventStream = eventStreamFactory.create(resourceId, config, runConfig);
            eventStream.start(EventStreamState.RUNNING);
            // Diagnostics are read after stop so they describe the completed run.
            eventStream.stop(EventStreamState.STOPPED);
            return eventStream.getDiagnostics();
        }
    }

    // PRIVATE

    private void processProjectEvent(ResourceLifecycleEvent<EventStreamConfig> event) {
        // Startup, Created and Modified all replace any existing cell, while Deleted and Shutdown
        // remove it. Any other event type is ignored.
        EventStreamKey key = EventStreamKey.fromResource(event.projectResourceId());
        if (event instanceof ResourceLifecycleEvent.Startup<EventStreamConfig> startup) {
            startupEventStream(event.projectResourceId(), key, startup.config());
        } else if (event instanceof ResourceLifecycleEvent.Created<EventStreamConfig> created) {
            startupEventStream(event.projectResourceId(), key, created.config());
        } else if (event instanceof ResourceLifecycleEvent.Modified<EventStreamConfig> modified) {
            startupEventStream(modified.projectResourceId(), key, modified.config());
        } else if (event instanceof ResourceLifecycleEvent.Deleted<EventStreamConfig>) {
            shutdownEventStream(key);
        } else if (event instanceof ResourceLifecycleEvent.Shutdown<EventStreamConfig>) {
            shutdownEventStream(key);
        }
    }

    private void startupEventStream(ResourceId resourceId,
                                    EventStreamKey key,
                                    EventStreamConfig config) {
        EventStreamCell newCell;
        EventStreamCell previousCell;
        // The new cell, whose constructor already creates its stream, is swapped in under the
        // lock, so readers never find the key missing during a replace.
        synchronized (eventStreams) {
              newCell = new EventStreamCell(resourceId,
                    config,
                    eventStreamFactory,
                    stateListener);
            previousCell = eventStreams.put(key.lowercase(), newCell);
        }

        // Outside sync lock since shutdown can be long running
        if (previousCell != null) {
            previousCell.shutdown();
        }

        // The new stream is started only after the old cell's shutdown, so two streams for one key
        // never run at once. A false result logs the new stream's faulted stages.
        boolean started = newCell.updateState(trialExpired, redundancyManager.isActive());
        if (!started) {
            logFaulted(key, newCell.getEventStream());
        }
    }

    /**
     * Logs one error per stage in the Faulted state and skips stages in any other state.
     */
    private void logFaulted(EventStreamKey key, EventStream eventStream) {
        EventStreamDiagnostics allDiagnostics = eventStream.getDiagnostics();
        for (StageDiagnostics diagnostics : allDiagnostics.stageDiagnostics().values()) {
            StageState state = diagnostics.state();
            if (state instanceof StageState.Faulted faulted) {
                withMdc(key, () -> log.error("Failed to start Event Stream due to faulted stage [%s] : %s project=%s, path=%s"
                    .formatted(diagnostics.name(), faulted.message(), key.project(), key.path())));
            }
        }
    }

    /**
     * A missing key is a no-op. Shutdown runs outside the lock because it can be long running.
     */
    private void shutdownEventStream(EventStreamKey key) {
        EventStreamCell shutdownCell;
        synchronized (eventStreams) {
            shutdownCell = eventStreams.remove(key.lowercase());
        }
        if (shutdownCell != null) {
            withMdc(key, () -> log.debug("Shutting down Event Stream"));
            shutdownCell.shutdown();
        }

    }

    @SuppressWarnings({"unused"})
    private void withMdc(EventStreamKey key,
                         Runnable runnable) {
        try (MDC.MDCCloseable _a = MDC.putCloseable("project", key.project());
             MDC.MDCCloseable _b = MDC.putCloseable("path", key.path())) {
            runnable.run();
        }
    }

    /**
     * Holds an event stream for a resource and tracks whether it has been started,
     * recreating the stream when it has to leave the running state.
     */
    private static class EventStreamCell {
        private final ResourceId resourceId;
        private final EventStreamConfig config;
        private final EventStreamFactory factory;
        private final EventStream.StateListener stateListener;
        /**
         * This value is fixed for the cell's lifetime. A config change arrives as a new cell
         * through startupEventStream.
         */
        private final boolean enabled;

        private boolean started;
        private EventStream eventStream;

        private EventStreamCell(ResourceId resourceId,
                                EventStreamConfig config,
                                EventStreamFactory factory,
                                EventStream.StateListener stateListener) {
            this.resourceId = resourceId;
            this.config = config;
            this.factory = factory;
            this.stateListener = stateListener;
            // The stream is created in the constructor, so getEventStream and the readers never
            // see null, even before updateState.
            this.eventStream = createEventStream();
            this.enabled = config.enabled();
        }

        private EventStream createEventStream() {
            EventStream eventStream = factory.create(resourceId, config);
            // Each recreated stream gets the listener, and shutdown removes it from the old stream
            // so a replaced stream stops pushing status.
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

        public EventStreamState getState() {
            return eventStream.getState();
        }

        public boolean updateState(boolean trialExpired, boolean isActive) {
            // Synchronized on the cell, so redundancy, license and project callbacks cannot
            // interleave stop, recreate and start on the same cell.
            synchronized (this) {
                EventStreamState newState = getState(trialExpired, isActive);
                // If started and the target is not RUNNING, the old stream is stopped in the
                // target state and a fresh stream is started in it. If not started, the stream
                // starts in the target state. If started and the target is RUNNING, nothing
                // changes.
                if (this.started && newState != EventStreamState.RUNNING) {
                    // Recreate the stream if we are changing state to anything other than RUNNING
                    shutdown(newState);

                    // create new stream
                    eventStream = createEventStream();

                    // start the new stream in the new state
                    this.started = eventStream.start(newState);
                } else if (!this.started && newState == EventStreamState.RUNNING) {
                    // start since the new state is RUNNING
                    this.started = eventStream.start(EventStreamState.RUNNING);
                } else if (!this.started) {
                    // Not started and the target is not RUNNING, for example DISABLED or INACTIVE:
                    // the stream starts directly in that state.
                    this.started = eventStream.start(newState);
                }

                return this.started;
            }
        }

        public void shutdown() {
            shutdown(EventStreamState.STOPPED);
        }

        /**
         * The stream is stopped only if it was started, and it passes into the given state. The
         * listener is removed either way.
         */
        private void shutdown(EventStreamState state) {
            synchronized (this) {
                if (this.started) {
                    this.started = false;
                    this.eventStream.stop(state);
                }
                eventStream.removeStateListener(stateListener);
            }
        }

        /**
         * Precedence is disabled, then trial expired, then inactive. A disabled stream on an
         * expired trial reports DISABLED, and an enabled one on an expired trial reports
         * TRIAL_EXPIRED even when inactive.
         */
        private EventStreamState getState(boolean trialExpired, boolean isActive) {
            if (!enabled) {
                return EventStreamState.DISABLED;
            } else if (trialExpired) {
                return EventStreamState.TRIAL_EXPIRED;
            } else if (!isActive) {
                return EventStreamState.INACTIVE;
            } else {
                return EventStreamState.RUNNING;
            }
        }

    }

    // Redundancy support

    private class RedundancyListener implements RedundancyStateListener {

        @Override
        public void redundancyStateChanged(RedundancyState newState) {
            // Only a hot activity level counts as active. The trial flag comes from the volatile
            // field, which may have been set on another thread.
            boolean isActive = newState.getActivityLevel().isHot();
            List<EventStreamCell> allCells;
            synchronized (eventStreams) {
                allCells = new ArrayList<>(eventStreams.values());
            }

            allCells.forEach(cell -> cell.updateState(trialExpired, isActive));
        }

        @Override
        public void redundancyConnStatusChanged(ClusterPeerConnectionStatus clusterPeerConnectionStatus) {
            // no-op
        }

    }

    public static GatewayEventStreamManager create(GatewayContext context) {

        // A single cached pool is shared by the event bus and every stream the factory builds.
        ExecutorService executor = Executors.newCachedThreadPool(
            new NamedThreadFactory("event-stream"));

        EventStreamProjectLifecycleFactory lifecycleFactory =
            new EventStreamProjectLifecycleFactory(context.getProjectManager());
        GanEventStreamEventBus eventBus =
            new GanEventStreamEventBus(executor, context.getGatewayNetworkManager());
        // The cache and the encoder registry are each shared between the source registry and the
        // stream factory, so both see the same instances.
        LastSourceEventCache lastEventCache = new LastSourceEventCache();
        EncoderRegistry encoderRegistry = new EncoderRegistry();
        EventStreamRegistries registries = new EventStreamRegistries(
            new SourceRegistry(eventBus, lastEventCache, encoderRegistry, context.getTagManager()),
            new HandlerRegistry(context, eventBus),
            encoderRegistry);

        EventStreamFactory eventStreamFactory =
            new EventStreamFactory(
                executor,
                context.getScheduledExecutorService(),
                context.getMetricRegistry(),
                registries,
                context::getScriptManager,
                new GatewayEventStreamExpressionFactory(encoderRegistry, context),
                lastEventCache,
                FailureStrategy.FACTORY);
        EventStreamPushPublisher pushPublisher = new EventStreamPushPublisher(context);

        return new GatewayEventStreamManager(lifecycleFactory,
            eventStreamFactory,
            registries,
            eventBus,
            context.getRedundancyManager(),
            pushPublisher);
    }

}
