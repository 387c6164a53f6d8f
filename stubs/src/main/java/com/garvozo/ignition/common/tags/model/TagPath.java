// Stand-in for the host platform's TagPath: a provider (the source) and the path components below
// it, as in "[default]Line/Speed"; a path with no components is the provider's root.
package com.garvozo.ignition.common.tags.model;

public interface TagPath {

    /**
     * The provider name, or null when the path names none.
     */
    String getSource();

    /**
     * The last component, or "" for a provider's root.
     */
    String getLastPathComponent();

    /**
     * The path one component shorter, or null for a provider's root.
     */
    TagPath getParentPath();

    /**
     * The tag property the path points at, or null for the tag's value.
     */
    Object getProperty();

    /**
     * The path with its provider in brackets, for example "[default]Line/Speed".
     */
    String toStringFull();
}
