/*
 * Carries a stage's resource id, stage name and logger; project() and path() read the id's
 * collection name and folder path.
 */
package com.garvozo.eventstream.gateway.api;

import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.util.LoggerEx;

public record EventStreamContext(ResourceId resourceId, String stageName, LoggerEx logger) {

    public String project() {
        return resourceId.getResourceCollectionName();
    }

    public String path() {
        return resourceId.getFolderPath();
    }
}
