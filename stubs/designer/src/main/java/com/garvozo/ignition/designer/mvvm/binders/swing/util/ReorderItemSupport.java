// Stand-in for the host platform's ReorderItemSupport: moves the selected item of a list publisher
// up or down, and publishes whether each move is possible.
package com.garvozo.ignition.designer.mvvm.binders.swing.util;

import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class ReorderItemSupport<T> {

    public record BindingSource(Runnable moveSelectionUp, Runnable moveSelectionDown,
                                PropertyPublisherReadOnly<Boolean> upEnabled, PropertyPublisherReadOnly<Boolean> downEnabled) {
    }

    private final PropertyPublisher<List<T>> items;
    private final PropertyPublisherReadOnly<T> selection;
    private final Consumer<T> select;
    private final PropertyPublisher<Boolean> upEnabled = new PropertyPublisher<>(false);
    private final PropertyPublisher<Boolean> downEnabled = new PropertyPublisher<>(false);

    /**
     * @param select selects an item again after it moved
     */
    public ReorderItemSupport(PropertyPublisher<List<T>> items, PropertyPublisherReadOnly<T> selection, Consumer<T> select) {
        this.items = items;
        this.selection = selection;
        this.select = select;
        items.subscribe(PropertySubscriber.create(null, ignored -> reinitialize()));
        selection.subscribe(PropertySubscriber.create(null, ignored -> reinitialize()));
    }

    public BindingSource createBindingSource() {
        return new BindingSource(() -> move(-1), () -> move(1), upEnabled.readOnly(), downEnabled.readOnly());
    }

    public void reinitialize() {
        List<T> list = items.lastEmission();
        T selected = selection.lastEmission();
        int index = selected == null ? -1 : list.indexOf(selected);
        upEnabled.submitDistinct(index > 0);
        downEnabled.submitDistinct(index >= 0 && index < list.size() - 1);
    }

    private void move(int offset) {
        T selected = selection.lastEmission();
        List<T> list = new ArrayList<>(items.lastEmission());
        int index = selected == null ? -1 : list.indexOf(selected);
        int target = index + offset;
        if (index < 0 || target < 0 || target >= list.size()) {
            return;
        }
        Collections.swap(list, index, target);
        items.submit(list);
        select.accept(selected);
        reinitialize();
    }
}
