// Stand-in for the host platform's TagManager: asynchronous reads and subscriptions by tag path.
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface TagManager {

    /**
     * Subscribes listeners.get(i) to paths.get(i); the two lists have the same length.
     */
    CompletableFuture<Void> subscribeAsync(List<TagPath> paths, List<TagChangeListener> listeners);

    /**
     * Removes the subscriptions of listeners.get(i) to paths.get(i).
     */
    CompletableFuture<Void> unsubscribeAsync(List<TagPath> paths, List<TagChangeListener> listeners);

    /**
     * One value per path, in the order of the paths.
     */
    CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths);

    /**
     * The paths directly under the given one: the providers for a path that names no provider and
     * no component, else the folders and tags under it. A tag manager that cannot browse fails the
     * future with UnsupportedOperationException.
     */
    default CompletableFuture<List<TagPath>> browseAsync(TagPath parent) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("This tag manager cannot browse tags"));
    }
}
