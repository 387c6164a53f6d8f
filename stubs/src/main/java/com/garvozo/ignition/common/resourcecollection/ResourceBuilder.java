// Stand-in for the host platform's ResourceBuilder.
package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.ImmutableBytes;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ResourceBuilder {

    private String collectionName;
    private ResourcePath resourcePath;
    private int applicationScope;
    private boolean folder;
    private final Map<String, ImmutableBytes> data = new LinkedHashMap<>();

    ResourceBuilder() {
    }

    public ResourceBuilder setResourceCollectionName(String collectionName) {
        this.collectionName = collectionName;
        return this;
    }

    public ResourceBuilder setResourcePath(ResourcePath resourcePath) {
        this.resourcePath = resourcePath;
        return this;
    }

    public ResourceBuilder setApplicationScope(int applicationScope) {
        this.applicationScope = applicationScope;
        return this;
    }

    public ResourceBuilder setFolder(boolean folder) {
        this.folder = folder;
        return this;
    }

    public ResourceBuilder putData(String key, byte[] bytes) {
        data.put(key, new ImmutableBytes(bytes));
        return this;
    }

    public Resource build() {
        return new Resource(collectionName, resourcePath, applicationScope, folder, data);
    }
}
