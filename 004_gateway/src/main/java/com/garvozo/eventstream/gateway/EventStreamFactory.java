/*
 * Turns an event stream configuration into an EventStream by building one stage per configured
 * step and passing them to the EventStream constructor. Each builder method resolves its type from
 * the registries or compiles script code. All of them except the batch builder turn a missing
 * type, a disabled flag or a creation error into a disabled or faulted stage instead of throwing.
 * Both create methods build one root StageContext per stream that every stage nests from. The
 * first create serves normal deployment. The second takes a run config with its own metrics, a
 * dry-run flag and optional stage exclusions.
 */
package com.garvozo.eventstream.gateway;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.eventstream.EventStreamRunConfig;
import com.garvozo.eventstream.config.BatchConfig;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.FilterConfig;
import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.config.OnErrorConfig;
import com.garvozo.eventstream.config.SourceConfig;
import com.garvozo.eventstream.config.TransformConfig;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.eventstream.gateway.api.EventStreamHandler;
import com.garvozo.eventstream.gateway.api.EventStreamSource;
import com.garvozo.eventstream.gateway.encoding.EncoderFactory;
import com.garvozo.eventstream.gateway.expression.GatewayEventStreamExpressionFactory;
import com.garvozo.eventstream.gateway.handlers.NoOpHandler;
import com.garvozo.eventstream.gateway.stages.DisabledStage;
import com.garvozo.eventstream.gateway.stages.EncoderStage;
import com.garvozo.eventstream.gateway.stages.FaultedStage;
import com.garvozo.eventstream.gateway.stages.FilterStage;
import com.garvozo.eventstream.gateway.stages.OnErrorStage;
import com.garvozo.eventstream.gateway.stages.SourceStage;
import com.garvozo.eventstream.gateway.stages.Stage;
import com.garvozo.eventstream.gateway.stages.StageContext;
import com.garvozo.eventstream.gateway.stages.TransformStage;
import com.garvozo.eventstream.gateway.stages.batch.BatchStage;
import com.garvozo.eventstream.gateway.stages.batch.BatchStrategy;
import com.garvozo.eventstream.gateway.stages.batch.DebounceBatchStrategy;
import com.garvozo.eventstream.gateway.stages.batch.PassThroughBatchStrategy;
import com.garvozo.eventstream.gateway.stages.handler.FailureStrategy;
import com.garvozo.eventstream.gateway.stages.handler.HandlerStage;
import com.garvozo.eventstream.gateway.util.EventStreamKey;
import com.garvozo.eventstream.gateway.util.LastSourceEventCache;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

/**
 * Creates instances of {@link EventStream} from a {@link EventStreamConfig}.
 */
public class EventStreamFactory {
    /**
     * Handed to every StageContext this factory creates.
     */
    private final ExecutorService executor;
    /**
     * Used only by debounce batching.
     */
    private final ScheduledExecutorService scheduledExecutor;
    private final MetricRegistry gatewayMetrics;
    private final EventStreamRegistries registries;
    /**
     * Read each time a script stage is compiled, not once at construction.
     */
    private final Supplier<ScriptManager> scriptManager;
    private final GatewayEventStreamExpressionFactory expressionFactory;
    /**
     * Given only to the source encoder stage; the transform encoder receives null instead.
     */
    private final LastSourceEventCache lastEventCache;
    /**
     * Builds a separate failure strategy for each handler, keyed by that handler's id.
     */
    private final FailureStrategy.Factory failureStrategyFactory;

    public EventStreamFactory(
        ExecutorService executor,
        ScheduledExecutorService scheduledExecutor,
        MetricRegistry gatewayMetrics,
        EventStreamRegistries registries,
        Supplier<ScriptManager> scriptManager,
        GatewayEventStreamExpressionFactory expressionFactory,
        LastSourceEventCache lastEventCache,
        FailureStrategy.Factory failureStrategyFactory
    ) {
        this.executor = executor;
        this.scheduledExecutor = scheduledExecutor;
        this.gatewayMetrics = gatewayMetrics;
        this.registries = registries;
        this.scriptManager = scriptManager;
        this.expressionFactory = expressionFactory;
        this.lastEventCache = lastEventCache;
        this.failureStrategyFactory = failureStrategyFactory;
    }

    /**
     * Deployment path: every stage is built as configured, dry run is off, and the stream's
     * metrics registry is registered with the gateway registry under a dotted name, e.g. path
     * "a/b" gives "eventStream.a/b".
     */
    public EventStream create(ResourceId resourceId, EventStreamConfig config) {
        var key = EventStreamKey.fromResource(resourceId);
        String metricName = MetricRegistry.name("eventStream", key.path());
        MetricRegistry streamMetrics = gatewayMetrics.register(metricName, new MetricRegistry());
        var logger = LoggerEx.newBuilder()
            .mdcContext("project", key.project(), "path", key.path())
            .build(EventStream.class);

        // Every stage context nests from this one; the last argument is the dry-run flag, fixed to
        // false on this path.
        var context = new StageContext(
            resourceId,
            "",
            executor,
            expressionFactory.newFactory(),
            streamMetrics,
            logger,
            false
        );

        // Arguments follow the constructor's parameter order; EventStream sets the link order
        // itself.
        return new EventStream(
            context,
            createSourceStage(context, config.source()),
            createSourceEncoderStage(context, config.sourceEncoder()),
            createBatchStage(context, config.batch()),
            createHandlerStages(context, config.handlers()),
            createFilterStage(context, config.filter()),
            createTransformStage(context, config.transform()),
            createTransformEncoder(context, config.transformEncoder(), config.transform()),
            createOnErrorStage(context, config.onError())
        );
    }

    /**
     * Run path: metrics stay in a registry of their own, dry run comes from the run config, and
     * stages left out of includedStages are replaced by disabled or no-op stages hidden from
     * diagnostics.
     */
    public EventStream create(ResourceId resourceId, EventStreamConfig config, EventStreamRunConfig runConfig) {
        var key = EventStreamKey.fromResource(resourceId);
        var metrics = new MetricRegistry();
        var logger = LoggerEx.newBuilder()
            .mdcContext("project", key.project(), "path", key.path())
            .build(EventStream.class);

        var dryRun = runConfig.dryRun();
        var context = new StageContext(
            resourceId,
            "",
            executor,
            expressionFactory.newFactory(),
            metrics,
            logger,
            dryRun
        );

        final var includedStages = runConfig.includedStages();
        // An empty set includes everything; otherwise only "filter", "transform" and "handler" are
        // checked, while source, source encoder, batch and onError are always built from the
        // config.
        final var includeAll = includedStages.isEmpty();

        Stage filter;
        if (includeAll || includedStages.contains("filter")) {
            filter = createFilterStage(context, config.filter());
        } else {
            filter = setIgnored(new DisabledStage("filter", "filter", "Filter", context));
        }

        Stage transform;
        Stage transformEncoder;
        final var includeCustomTransform = includeAll || includedStages.contains("transform");
        if (includeCustomTransform) {
            transform = createTransformStage(context, config.transform());
            transformEncoder = createTransformEncoder(context, config.transformEncoder(), config.transform());
        } else {
            // With the transform excluded, its encoder is built against TransformConfig.DISABLED
            // instead of the configured transform, and both are hidden from diagnostics.
            transform = setIgnored(new DisabledStage("transform", "transform", "Transform", context));
            transformEncoder = setIgnored(createTransformEncoder(context, config.transformEncoder(), TransformConfig.DISABLED));
        }

        List<Stage> handler;
        if (includeAll || includedStages.contains("handler")) {
            // Every handler runs with the abort failure strategy.
            handler = createHandlerStages(context, forceAbortRetry(config.handlers()));
        } else {
            // Handlers are excluded, so a single ignored no-op handler takes their place.
            handler = createHandlerStages(context, List.of(NoOpHandler.CONFIG)).stream()
                .map(this::setIgnored)
                .toList();
        }

        // The batch stage is hidden from diagnostics on every run, whatever its configuration.
        return new EventStream(
            context,
            createSourceStage(context, config.source()),
            createSourceEncoderStage(context, config.sourceEncoder()),
            setIgnored(createBatchStage(context, config.batch())),
            handler,
            filter,
            transform,
            transformEncoder,
            createOnErrorStage(context, config.onError())
        );
    }

    /**
     * Turns off diagnostics on the given stage and returns that same instance, so it can wrap a
     * creation call inline or serve as a stream mapper.
     */
    private Stage setIgnored(Stage stage) {
        stage.setIncludeDiagnostics(false);
        return stage;
    }

    /**
     * Copies each handler config with its enabled flag, type and settings kept and only the
     * failure config replaced by ABORT; the input list is left unchanged and the result is
     * unmodifiable.
     */
    private List<HandlerConfig> forceAbortRetry(List<HandlerConfig> configs) {
        return configs.stream()
            .map(config -> new HandlerConfig(
                config.enabled(),
                config.type(),
                config.config(),
                HandlerConfig.FailureConfig.ABORT
            ))
            .toList();
    }

    /**
     * An unknown source type becomes a does-not-exist faulted stage; any exception from the
     * factory becomes an unable-to-create faulted stage labelled with the descriptor name.
     */
    private Stage createSourceStage(StageContext parentContext, SourceConfig config) {
        String type = config.type();
        StageContext context = parentContext.nest("source");

        EventStreamSource.Factory factory = registries.source().get(type);
        if (factory == null) {
            return FaultedStage.doesNotExist(
                context,
                "source",
                "source",
                type
            );
        }

        try {
            return new SourceStage(
                context,
                factory.getDescriptor(),
                factory.create(
                    context.eventStreamContext(),
                    config.config()
                )
            );
        } catch (Exception ex) {
            String label = factory.getDescriptor().name();
            return FaultedStage.unableToCreate(
                context,
                "source",
                type,
                label,
                ex
            );
        }
    }

    private Stage createSourceEncoderStage(
        StageContext parentContext,
        EventStreamEncoder.Config config
    ) {
        // The source encoder always carries this id.
        String id = "encoder-1";

        EncoderFactory encoderType = registries.encoder().get(config.type());
        try {
            // Throwing here sends a missing encoder type into the same catch as creation errors.
            if (encoderType == null) {
                throw new IllegalArgumentException("Missing Encoder type='%s'".formatted(config.type()));
            }

            return new EncoderStage(
                id,
                encoderType.getDescriptor(),
                parentContext.nest(id),
                encoderType.create(config.properties()),
                lastEventCache
            );
        } catch (Exception ex) {
            // With no registered type, the label falls back to the raw type string.
            String label = encoderType != null ? encoderType.getDescriptor().label() : config.type();
            return FaultedStage.unableToCreate(
                parentContext,
                id,
                config.type(),
                label,
                ex
            );
        }
    }

    /**
     * Picked by equality with BatchConfig.NO_BATCHING: an equal config passes events on through
     * the executor, and every other config debounces, using the scheduled executor as well.
     */
    private Stage createBatchStage(StageContext parentContext, BatchConfig batchConfig) {
        BatchStrategy batch = BatchConfig.NO_BATCHING.equals(batchConfig)
            ? new PassThroughBatchStrategy(parentContext.executor())
            : new DebounceBatchStrategy(parentContext.executor(), scheduledExecutor, batchConfig);

        return new BatchStage(parentContext.nest("batch"), batch);
    }

    /**
     * A disabled filter becomes a DisabledStage without compiling anything; a compile error is
     * caught and turned into a faulted stage, so a bad script does not stop the stream being
     * built.
     */
    private Stage createFilterStage(StageContext parentContext, FilterConfig config) {
        StageContext context = parentContext.nest("filter");
        if (!config.enabled()) {
            return new DisabledStage("filter", "filter", "Filter", context);
        }

        try {
            ScriptFunction function = scriptManager.get().compileFunction(config.compileCode());
            return new FilterStage(context, function);
        } catch (Exception ex) {
            return FaultedStage.unableToCreate(context, "filter", "filter", "Filter", ex);
        }
    }

    /**
     * Same shape as the filter builder, with the transform id and label.
     */
    private Stage createTransformStage(StageContext parentContext, TransformConfig config) {
        StageContext context = parentContext.nest("transform");
        if (!config.enabled()) {
            return new DisabledStage("transform", "transform", "Transform", context);
        }

        try {
            ScriptFunction function = scriptManager.get().compileFunction(config.compileCode());
            return new TransformStage(context, function);
        } catch (Exception ex) {
            return FaultedStage.unableToCreate(context, "transform", "transform", "Transform", ex);
        }
    }

    /**
     * The encoder type is looked up before the enabled check, so even a disabled stage can show
     * the encoder's label.
     */
    private Stage createTransformEncoder(
        StageContext parentContext,
        EventStreamEncoder.Config encoderConfig,
        TransformConfig transformConfig
    ) {
        EncoderFactory encoderType = registries.encoder().get(encoderConfig.type());
        if (!transformConfig.enabled()) {
            // An unknown type gets an empty label here, unlike the source encoder, which falls
            // back to the type string.
            String label = encoderType != null ? encoderType.getDescriptor().label() : "";
            return new DisabledStage(
                "encoder-2",
                encoderConfig.type(),
                label,
                parentContext.nest("encoder-2")
            );
        }

        String id = "encoder-2";
        try {
            if (encoderType == null) {
                throw new IllegalArgumentException("Missing Encoder type='%s'".formatted(encoderConfig.type()));
            }

            EventStreamEncoder encoder = encoderType.create(encoderConfig.properties());
            // No last-event cache is passed to the transform encoder.
            return new EncoderStage(id, encoderType.getDescriptor(), parentContext.nest(id), encoder, null);
        } catch (Exception ex) {
            String label = encoderType != null ? encoderType.getDescriptor().label() : "";
            return FaultedStage.unableToCreate(
                parentContext,
                id,
                encoderConfig.type(),
                label,
                ex
            );
        }
    }

    /**
     * Numbers handlers from 1 in list order, counting disabled ones too, so ids stay tied to
     * position: three configs get generateId(1), generateId(2) and generateId(3) whatever their
     * enabled flags.
     */
    private List<Stage> createHandlerStages(
        StageContext parentContext,
        List<HandlerConfig> handlerConfigs
    ) {
        var handlers = new ArrayList<Stage>(handlerConfigs.size());
        int index = 1;
        for (var handlerConfig : handlerConfigs) {
            var handler = createHandlerStage(HandlerStage.generateId(index++), parentContext, handlerConfig);
            handlers.add(handler);
        }
        return handlers;
    }

    /**
     * Checks run in a fixed order. A disabled handler of an unknown type becomes a DisabledStage
     * labelled with its type, not a faulted stage. An enabled unknown type then gives a
     * does-not-exist fault. A null config or any creation error gives an unable-to-create fault.
     */
    private Stage createHandlerStage(String handlerId, StageContext parentContext, HandlerConfig config) {
        StageContext context = parentContext.nest(handlerId);
        String type = config.type();

        EventStreamHandler.Factory factory = registries.handler().get(type);
        if (!config.enabled()) {
            String label = factory != null ? factory.getDescriptor().name() : type;
            return new DisabledStage(handlerId, config.type(), label, context);
        }

        if (factory == null) {
            return FaultedStage.doesNotExist(context, handlerId, "handler", type);
        }

        try {
            if (config.config() == null) {
                throw new IllegalArgumentException("Missing config.");
            }

            // The failure strategy is created inside the try, so an error from it also ends in the
            // catch below.
            FailureStrategy failureStrategy = failureStrategyFactory.create(handlerId, config.failureStrategy());
            return new HandlerStage(
                context,
                handlerId,
                factory.getDescriptor(),
                factory.create(context.eventStreamContext(), config.config()),
                failureStrategy
            );
        } catch (Exception ex) {
            // The factory cannot be null here, because a null factory already returned above.
            String label = factory.getDescriptor().name();
            return FaultedStage.unableToCreate(context, handlerId, type, label, ex);
        }
    }

    /**
     * Same shape as the filter builder, with the onError id and the "On Error" label.
     */
    private Stage createOnErrorStage(StageContext parentContext, OnErrorConfig config) {
        StageContext context = parentContext.nest("onError");
        if (!config.enabled()) {
            return new DisabledStage("onError", "onError", "On Error", context);
        }

        try {
            ScriptFunction function = scriptManager.get().compileFunction(config.compileCode());
            return new OnErrorStage(context, function);
        } catch (Exception ex) {
            return FaultedStage.unableToCreate(context, "onError", "onError", "On Error", ex);
        }
    }
}
