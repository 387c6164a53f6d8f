package com.garvozo.eventstream.gateway.stages;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.eventstream.gateway.api.EventStreamContext;
import com.garvozo.eventstream.gateway.expression.GatewayEventStreamExpressionFactory;
import com.garvozo.eventstream.gateway.util.EventStreamKey;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.concurrent.Executor;

/**
 * Context provided when creating a new {@link Stage} instance.
 *
 * @param resourceId      the resource id of the containing event stream
 * @param name            the name of the stage
 * @param executor        the executor to use for async work
 * @param expressionFactory the binding factory to use for compiled expressions
 * @param metrics         the metric registry for publishing stage-specific metrics
 * @param logger          the logger to use
 * @param testMode        whether the event stream is running in test mode
 */
public record StageContext(
    ResourceId resourceId,
    String name,
    Executor executor,
    GatewayEventStreamExpressionFactory expressionFactory,
    MetricRegistry metrics,
    LoggerEx logger,
    boolean testMode
) {

    /**
     * Stages of one stream share this key because the stage name is not part of it; only the
     * resource collection name and folder path are.
     */
    public EventStreamKey key() {
        return new EventStreamKey(resourceId.getResourceCollectionName(), resourceId.getFolderPath());
    }

    /**
     * Builds the context for a sub-stage. The resource, executor and test mode stay the same, but
     * metrics go into a new registry registered under the given name and logging goes through a
     * sub-logger of that name. MetricRegistry.register throws if the name is already in use, so
     * each nested name must be unique within its parent.
     */
    public StageContext nest(String name) {
        return new StageContext(
            resourceId,
            name,
            executor,
            expressionFactory,
            metrics.register(MetricRegistry.name(name), new MetricRegistry()),
            logger.createSubLogger(name),
            testMode
        );
    }

    public EventStreamContext eventStreamContext() {
        return new EventStreamContext(resourceId, name, logger);
    }
}
