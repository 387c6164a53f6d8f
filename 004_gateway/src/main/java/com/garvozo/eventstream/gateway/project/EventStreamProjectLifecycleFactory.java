/*
 * Turns resource-collection lifecycle notifications for gateway-scoped Event Stream resources into
 * typed ResourceLifecycleEvent values and hands them to a single callback. The base factory
 * receives the filter that limits which resources reach a lifecycle, and createLifecycle builds
 * one Lifecycle per runtime collection. Each Lifecycle skips folders and deserializes each
 * resource's config. Resources that fail to parse are logged and skipped, and the rest produce
 * Startup, Created or Modified events that carry the config. Shutdown and Deleted events carry
 * only the resource ID. Every Lifecycle reads the factory's one callback field, so setCallback
 * changes delivery for all collections at once.
 */
package com.garvozo.eventstream.gateway.project;

import com.garvozo.eventstream.EventStreamResource;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycle;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycleFactory;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

public class EventStreamProjectLifecycleFactory extends ResourceCollectionLifecycleFactory<EventStreamProjectLifecycleFactory.Lifecycle> {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build(EventStreamProjectLifecycleFactory.class);

    /**
     * Only resources of EventStreamResource.TYPE in the gateway application scope pass this
     * filter; getResourceFilter hands it to the base factory.
     */
    private static final ResourceFilter RESOURCE_FILTER = ResourceFilter.newBuilder()
        .addResourceType(EventStreamResource.TYPE)
        .setApplicationScope(ApplicationScope.GATEWAY)
        .build();

    /**
     * This field is shared by every Lifecycle built here and read anew on each event, so a
     * replacement takes effect from the next event on.
     */
    private ResourceLifecycleEvent.Callback<EventStreamConfig> callback;

    public EventStreamProjectLifecycleFactory(ProjectManager projectManager) {
        super(projectManager);
    }

    /// Sets the callback to receive lifecycle events for Event Stream resources.
    /// Set to null to revert to no-op callback.
    ///
    /// @param callback callback or null
    public void setCallback(@Nullable ResourceLifecycleEvent.Callback<EventStreamConfig> callback) {
        // A null argument is stored as a lambda that ignores its event, so the lifecycle methods
        // can call onEvent without checking for null.
        this.callback = callback != null ? callback : (_ -> {});
    }

    @Override
    public Lifecycle createLifecycle(RuntimeResourceCollection collection) {
        return new Lifecycle(collection);
    }

    @Override
    protected ResourceFilter getResourceFilter() {
        return RESOURCE_FILTER;
    }

    /**
     * The class is not static so that its handlers reach the enclosing factory's callback field.
     */
    public class Lifecycle extends ResourceCollectionLifecycle {
        private static final Predicate<Resource> NOT_FOLDER = resource -> !resource.isFolder();
        /**
         * Keeps the resource ID even when resourceToConfig returns null, so a parse failure still
         * has its ID at hand.
         */
        private static final Function<Resource, ResourceConfig> PARSE_CONFIG = resource ->
            new ResourceConfig(
                resource.getResourceId(),
                resourceToConfig(resource));

        /*
         * Data type to pair resource ID with config. If parsing a config was
         * unsuccessful, the ID is still valid so we retain that.
         */
        private record ResourceConfig(ResourceId resourceId, @Nullable EventStreamConfig config) {
            /**
             * Used as a stream filter, it drops pairs whose config could not be deserialized.
             */
            public static boolean valid(ResourceConfig config) {
                return config.config != null;
            }
        }

        public Lifecycle(RuntimeResourceCollection runtimeProject) {
            super(runtimeProject);
        }

        @Override
        protected void onStartup(List<Resource> resources) {
            // For example, a folder, one readable resource and one unreadable resource yield a
            // single Startup event; the unreadable one is only logged.
            resources.stream()
                .filter(NOT_FOLDER)
                .map(PARSE_CONFIG)
                .filter(ResourceConfig::valid)
                .map(r -> new ResourceLifecycleEvent.Startup<>(r.resourceId, r.config))
                .forEach(callback::onEvent);
        }

        @Override
        protected void onShutdown(List<ResourceId> resourceIds) {
            // IDs are not parsed or filtered, so each ID given produces one Shutdown event.
            resourceIds.stream()
                .map(ResourceLifecycleEvent.Shutdown<EventStreamConfig>::new)
                .forEach(callback::onEvent);
        }

        @Override
        protected void onResourcesCreated(List<Resource> resources) {
            resources.stream()
                .filter(NOT_FOLDER)
                .map(PARSE_CONFIG)
                .filter(ResourceConfig::valid)
                .map(r -> new ResourceLifecycleEvent.Created<>(r.resourceId, r.config))
                .forEach(callback::onEvent);
        }

        @Override
        protected void onResourcesModified(List<Resource> resources) {
            // When a modified resource no longer parses, no Modified event is sent, so the
            // callback is not told of that change.
            resources.stream()
                .filter(NOT_FOLDER)
                .map(PARSE_CONFIG)
                .filter(ResourceConfig::valid)
                .map(r -> new ResourceLifecycleEvent.Modified<>(r.resourceId, r.config))
                .forEach(callback::onEvent);
        }

        @Override
        protected void onResourcesDeleted(List<ResourceId> resourceIds) {
            // A Deleted event is sent for each ID, whether or not an earlier event was emitted for
            // it.
            resourceIds.stream()
                .map(ResourceLifecycleEvent.Deleted<EventStreamConfig>::new)
                .forEach(callback::onEvent);
        }

        @Nullable
        private static EventStreamConfig resourceToConfig(Resource resource) {
            // Every Exception is caught here, not only parse errors. The failure is logged with
            // the collection name and resource path, and null is returned so that
            // ResourceConfig::valid filters the resource out.
            try {
                return EventStreamResource.configFromResource(resource);
            } catch (Exception ex) {
                LOG.error("Unable to deserialize EventStreamConfig. project='%s', path='%s".formatted(
                    resource.getCollectionName(),
                    resource.getResourceId().getResourcePath()
                ), ex);
                return null;
            }
        }
    }
}
