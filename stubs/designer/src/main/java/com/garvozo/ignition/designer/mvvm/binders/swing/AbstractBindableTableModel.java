// Stand-in for the host platform's AbstractBindableTableModel: a table model over a list of items,
// one item a row, which a binder replaces.
package com.garvozo.ignition.designer.mvvm.binders.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractBindableTableModel<T> extends AbstractTableModel {

    private final List<T> items = new ArrayList<>();

    public void setItems(List<T> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        fireTableDataChanged();
    }

    public T getItem(int row) {
        return items.get(row);
    }

    public int indexOf(T item) {
        return items.indexOf(item);
    }

    @Override
    public int getRowCount() {
        return items.size();
    }
}
