// Stand-in for the host platform's ResourceId: a resource path within a named project.
package com.garvozo.ignition.common.resourcecollection;

public record ResourceId(String resourceCollectionName, ResourcePath resourcePath) {

    public ResourceId(String resourceCollectionName, ResourceType type, String folderPath) {
        this(resourceCollectionName, new ResourcePath(type, folderPath));
    }

    public String getResourceCollectionName() {
        return resourceCollectionName;
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public String getFolderPath() {
        return resourcePath.getFolderPath();
    }

    @Override
    public String toString() {
        return resourceCollectionName + ":" + resourcePath;
    }
}
