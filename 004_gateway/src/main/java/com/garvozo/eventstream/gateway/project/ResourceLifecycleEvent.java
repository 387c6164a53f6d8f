package com.garvozo.eventstream.gateway.project;

import com.garvozo.ignition.common.resourcecollection.ResourceId;

/// Various event types and a callback interface to propagate changes to/state of Event Stream resources as observed
/// at the project level.
public sealed interface ResourceLifecycleEvent<T> permits ResourceLifecycleEvent.Startup, ResourceLifecycleEvent.Created, ResourceLifecycleEvent.Modified, ResourceLifecycleEvent.Deleted, ResourceLifecycleEvent.Shutdown {
    /**
     * ID of the project resource the event concerns. Every event type carries it.
     */
    ResourceId projectResourceId();

    @FunctionalInterface
    interface Callback<T> {
        void onEvent(ResourceLifecycleEvent<T> event);
    }

    /**
     * Startup, Created and Modified carry a parsed config, while Deleted and Shutdown carry only
     * the ID. The sealed permits list lets a switch over these five records be exhaustive.
     */
    record Startup<T>(ResourceId projectResourceId, T config) implements ResourceLifecycleEvent<T> {
    }

    record Created<T>(ResourceId projectResourceId, T config) implements ResourceLifecycleEvent<T> {
    }

    record Modified<T>(ResourceId projectResourceId, T config) implements ResourceLifecycleEvent<T> {
    }

    record Deleted<T>(ResourceId projectResourceId) implements ResourceLifecycleEvent<T> {
    }

    record Shutdown<T>(ResourceId projectResourceId) implements ResourceLifecycleEvent<T> {
    }
}
