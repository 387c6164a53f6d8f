// Stand-in for the host platform's WellKnownTagProps: names of the tag properties every tag has.
package com.garvozo.ignition.common.tags.config.properties;

public final class WellKnownTagProps {

    /**
     * The kind of node a path names (a TagObjectType).
     */
    public static final String TagType = "tagType";

    private WellKnownTagProps() {
    }
}
