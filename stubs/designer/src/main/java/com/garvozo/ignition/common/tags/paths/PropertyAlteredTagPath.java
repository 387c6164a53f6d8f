// Stand-in for the host platform's PropertyAlteredTagPath: a tag path pointed at one of the tag's
// properties instead of its value.
package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Objects;

public final class PropertyAlteredTagPath implements TagPath {

    private final TagPath path;
    private final Object property;

    public PropertyAlteredTagPath(TagPath path, Object property) {
        this.path = path;
        this.property = property;
    }

    @Override
    public String getSource() {
        return path.getSource();
    }

    @Override
    public String getLastPathComponent() {
        return path.getLastPathComponent();
    }

    @Override
    public TagPath getParentPath() {
        return path.getParentPath();
    }

    @Override
    public Object getProperty() {
        return property;
    }

    @Override
    public String toStringFull() {
        return path.toStringFull() + "." + property;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PropertyAlteredTagPath other && other.path.equals(path) && Objects.equals(other.property, property);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, property);
    }

    @Override
    public String toString() {
        return toStringFull();
    }
}
