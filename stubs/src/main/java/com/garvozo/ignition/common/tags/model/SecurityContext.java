// Stand-in for the host platform's SecurityContext: who a tag operation runs as (here always the
// system) and the tag reference locations it is made from. Immutable.
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;

import java.util.ArrayList;
import java.util.List;

public final class SecurityContext {

    public static final ThreadLocal<SecurityContext> THREAD_LOCAL = new ThreadLocal<>();

    private static final SecurityContext SYSTEM = new SecurityContext(List.of());

    private final List<TagReferenceLocation> tagReferencePaths;

    private SecurityContext(List<TagReferenceLocation> tagReferencePaths) {
        this.tagReferencePaths = tagReferencePaths;
    }

    public static SecurityContext systemContext() {
        return SYSTEM;
    }

    /**
     * A copy of this context with the location added.
     */
    public SecurityContext addTagReferencePath(TagReferenceLocation location) {
        List<TagReferenceLocation> paths = new ArrayList<>(tagReferencePaths);
        paths.add(location);
        return new SecurityContext(List.copyOf(paths));
    }

    @Override
    public String toString() {
        return "SecurityContext{system, tagReferencePaths=" + tagReferencePaths + "}";
    }
}
