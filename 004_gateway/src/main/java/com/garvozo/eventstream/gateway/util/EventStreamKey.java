/*
 * Identifies an event stream by project name and folder path, taken from a resource's collection
 * name and folder path.
 */
package com.garvozo.eventstream.gateway.util;

import com.garvozo.ignition.common.resourcecollection.ResourceId;

public record EventStreamKey(String project, String path) {
    public static EventStreamKey fromResource(ResourceId resourceId) {
        return new EventStreamKey(
                resourceId.getResourceCollectionName(),
                resourceId.getFolderPath()
        );
    }

    /**
     * Uses default-locale lowercasing; a null project or path throws NullPointerException.
     */
    public EventStreamKey lowercase() {
        return new EventStreamKey(project.toLowerCase(), path.toLowerCase());
    }
}
