// Stand-in for the host platform's TagChangeEvent: a tag's new value, or its current value when a
// subscription starts (the initial event).
package com.garvozo.ignition.common.tags.model.event;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;

public class TagChangeEvent {

    private final TagPath tagPath;
    private final QualifiedValue value;
    private final boolean initial;

    public TagChangeEvent(TagPath tagPath, QualifiedValue value, boolean initial) {
        this.tagPath = tagPath;
        this.value = value;
        this.initial = initial;
    }

    public TagPath getTagPath() {
        return tagPath;
    }

    public QualifiedValue getValue() {
        return value;
    }

    public boolean isInitial() {
        return initial;
    }

    @Override
    public String toString() {
        return "TagChangeEvent{" + tagPath + " = " + value + (initial ? ", initial" : "") + "}";
    }
}
