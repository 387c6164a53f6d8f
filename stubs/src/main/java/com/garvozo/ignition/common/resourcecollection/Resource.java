// Stand-in for the host platform's Resource: a project resource (or folder) with its named data
// files.
package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.ImmutableBytes;

import java.util.Map;
import java.util.Optional;

public final class Resource {

    private final String collectionName;
    private final ResourcePath resourcePath;
    private final int applicationScope;
    private final boolean folder;
    private final Map<String, ImmutableBytes> data;

    Resource(String collectionName, ResourcePath resourcePath, int applicationScope, boolean folder,
             Map<String, ImmutableBytes> data) {
        this.collectionName = collectionName;
        this.resourcePath = resourcePath;
        this.applicationScope = applicationScope;
        this.folder = folder;
        this.data = Map.copyOf(data);
    }

    public static ResourceBuilder newBuilder() {
        return new ResourceBuilder();
    }

    public ResourceBuilder toBuilder() {
        var builder = newBuilder()
            .setResourceCollectionName(collectionName)
            .setResourcePath(resourcePath)
            .setApplicationScope(applicationScope)
            .setFolder(folder);
        data.forEach((key, bytes) -> builder.putData(key, bytes.getBytes()));
        return builder;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public ResourceId getResourceId() {
        return new ResourceId(collectionName, resourcePath);
    }

    public ResourceType getResourceType() {
        return resourcePath.getResourceType();
    }

    public String getResourceName() {
        return resourcePath.getName();
    }

    public int getApplicationScope() {
        return applicationScope;
    }

    public boolean isFolder() {
        return folder;
    }

    public Optional<ImmutableBytes> getData(String key) {
        return Optional.ofNullable(data.get(key));
    }

    public Map<String, ImmutableBytes> getData() {
        return data;
    }
}
