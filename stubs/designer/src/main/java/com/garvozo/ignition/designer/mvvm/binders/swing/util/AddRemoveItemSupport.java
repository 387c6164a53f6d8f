// Stand-in for the host platform's AddRemoveItemSupport: adds items to and removes the selected
// item from a list publisher, and publishes whether removing is possible.
package com.garvozo.ignition.designer.mvvm.binders.swing.util;

import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class AddRemoveItemSupport<T> {

    /**
     * What a view binds its add and remove buttons to; onAdd is null when the support makes no
     * items.
     */
    public record BindingSource(Runnable onAdd, Runnable onRemoveSelected, PropertyPublisherReadOnly<Boolean> removeEnabled) {
    }

    private final PropertyPublisher<List<T>> items;
    private final PropertyPublisher<T> selection;
    private final Supplier<T> newItem;
    private final int minimumCount;
    private final PropertyPublisher<Boolean> removeEnabled = new PropertyPublisher<>(false);

    public AddRemoveItemSupport(PropertyPublisher<List<T>> items, PropertyPublisher<T> selection, Supplier<T> newItem) {
        this(items, selection, newItem, 0);
    }

    /**
     * @param newItem      makes the item that add appends, or null when items are added elsewhere
     * @param minimumCount removing stops at this many items
     */
    public AddRemoveItemSupport(PropertyPublisher<List<T>> items, PropertyPublisher<T> selection, Supplier<T> newItem, int minimumCount) {
        this.items = items;
        this.selection = selection;
        this.newItem = newItem;
        this.minimumCount = minimumCount;
        items.subscribe(PropertySubscriber.create(null, ignored -> reinitialize()));
        selection.subscribe(PropertySubscriber.create(null, ignored -> reinitialize()));
    }

    public BindingSource createBindingSource() {
        return new BindingSource(newItem == null ? null : this::add, this::removeSelected, removeEnabled.readOnly());
    }

    /**
     * Recomputes whether removing is possible from the current list and selection.
     */
    public void reinitialize() {
        List<T> list = items.lastEmission();
        T selected = selection.lastEmission();
        removeEnabled.submitDistinct(selected != null && list.contains(selected) && list.size() > minimumCount);
    }

    private void add() {
        T item = newItem.get();
        List<T> list = new ArrayList<>(items.lastEmission());
        list.add(item);
        items.submit(list);
        selection.submit(item);
    }

    /**
     * Removes the selected item and selects its neighbour.
     *
     * @return the new selection, or null when nothing is left to select (or nothing was removed)
     */
    public T removeSelected() {
        T selected = selection.lastEmission();
        List<T> list = new ArrayList<>(items.lastEmission());
        int index = selected == null ? -1 : list.indexOf(selected);
        if (index < 0 || list.size() <= minimumCount) {
            return null;
        }
        list.remove(index);
        T next = list.isEmpty() ? null : list.get(Math.min(index, list.size() - 1));
        items.submit(list);
        selection.submit(next);
        return next;
    }
}
