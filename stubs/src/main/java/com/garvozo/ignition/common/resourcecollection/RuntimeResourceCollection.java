// Stand-in for the host platform's RuntimeResourceCollection: one project's resources as the
// gateway runs them.
package com.garvozo.ignition.common.resourcecollection;

import java.util.List;

public record RuntimeResourceCollection(String name, List<Resource> resources) {

    public String getName() {
        return name;
    }

    public List<Resource> getResources() {
        return resources;
    }
}
