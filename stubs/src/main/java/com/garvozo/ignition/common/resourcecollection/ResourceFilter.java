// Stand-in for the host platform's ResourceFilter: selects resources by type and application
// scope.
package com.garvozo.ignition.common.resourcecollection;

import java.util.HashSet;
import java.util.Set;

public final class ResourceFilter {

    private final Set<ResourceType> types;
    private final int applicationScope;

    private ResourceFilter(Set<ResourceType> types, int applicationScope) {
        this.types = Set.copyOf(types);
        this.applicationScope = applicationScope;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * A resource matches when its type is one of the filter's and, for a filter with a scope, the
     * resource's scope shares a flag with it (a folder has no scope of its own).
     */
    public boolean matches(Resource resource) {
        return types.contains(resource.getResourceType())
            && (applicationScope == 0 || resource.isFolder() || (resource.getApplicationScope() & applicationScope) != 0);
    }

    public boolean matches(ResourceId resourceId) {
        return types.contains(resourceId.getResourcePath().getResourceType());
    }

    public static final class Builder {
        private final Set<ResourceType> types = new HashSet<>();
        private int applicationScope;

        public Builder addResourceType(ResourceType type) {
            types.add(type);
            return this;
        }

        public Builder setApplicationScope(int applicationScope) {
            this.applicationScope = applicationScope;
            return this;
        }

        public ResourceFilter build() {
            return new ResourceFilter(types, applicationScope);
        }
    }
}
