// Stand-in for the host platform's BindableTable: a JTable over an AbstractBindableTableModel.
package com.garvozo.ignition.designer.mvvm.binders.swing;

import javax.swing.JTable;

public class BindableTable<T> extends JTable {

    private final AbstractBindableTableModel<T> tableModel;

    public BindableTable(AbstractBindableTableModel<T> model) {
        super(model);
        this.tableModel = model;
    }

    public AbstractBindableTableModel<T> getTableModel() {
        return tableModel;
    }

    /**
     * The item of the selected row, or null.
     */
    public T getSelectedItem() {
        int row = getSelectedRow();
        return row < 0 ? null : tableModel.getItem(convertRowIndexToModel(row));
    }

    public void setSelectedItem(T item) {
        int row = item == null ? -1 : tableModel.indexOf(item);
        if (row < 0) {
            clearSelection();
        } else {
            int viewRow = convertRowIndexToView(row);
            getSelectionModel().setSelectionInterval(viewRow, viewRow);
        }
    }
}
