// Stand-in for the host platform's BasicTagPath: the plain TagPath, a provider name (or null) and
// a list of components. Immutable.
package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.List;
import java.util.Objects;

public final class BasicTagPath implements TagPath {

    private final String source;
    private final List<String> components;

    public BasicTagPath(String source, List<String> components) {
        this.source = source;
        this.components = List.copyOf(components);
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getLastPathComponent() {
        return components.isEmpty() ? "" : components.get(components.size() - 1);
    }

    @Override
    public TagPath getParentPath() {
        return components.isEmpty() ? null : new BasicTagPath(source, components.subList(0, components.size() - 1));
    }

    @Override
    public Object getProperty() {
        // Always null in this stub, so no path here points at a tag property, unlike the host
        // platform's BasicTagPath, which keeps the property that a parsed path names.
        return null;
    }

    @Override
    public String toStringFull() {
        return (source == null ? "" : "[" + source + "]") + String.join("/", components);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BasicTagPath other
            && Objects.equals(other.source, source)
            && other.components.equals(components);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, components);
    }

    @Override
    public String toString() {
        return toStringFull();
    }
}
