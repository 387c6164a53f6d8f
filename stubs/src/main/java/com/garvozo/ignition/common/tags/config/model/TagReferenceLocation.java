// Stand-in for the host platform's TagReferenceLocation: where tag references are made from (a
// resource, an application scope code and named details such as the stage). Immutable.
package com.garvozo.ignition.common.tags.config.model;

import com.garvozo.ignition.common.resourcecollection.ResourceId;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TagReferenceLocation {

    private final ResourceId resourceId;
    private final String scope;
    private final Map<String, String> details;

    private TagReferenceLocation(ResourceId resourceId, String scope, Map<String, String> details) {
        this.resourceId = resourceId;
        this.scope = scope;
        this.details = details;
    }

    public static Builder builder(ResourceId resourceId) {
        return new Builder(resourceId);
    }

    public static final class Builder {
        private final ResourceId resourceId;
        private String scope;
        private final Map<String, String> details = new LinkedHashMap<>();

        private Builder(ResourceId resourceId) {
            this.resourceId = resourceId;
        }

        public Builder setScope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder set(String key, String value) {
            details.put(key, value);
            return this;
        }

        public TagReferenceLocation build() {
            return new TagReferenceLocation(resourceId, scope, Collections.unmodifiableMap(new LinkedHashMap<>(details)));
        }
    }

    @Override
    public String toString() {
        return "TagReferenceLocation{" + resourceId + ", scope=" + scope + ", " + details + "}";
    }
}
