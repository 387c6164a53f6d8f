package com.garvozo.eventstream.designer.ui.view.status;

import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusItem;
import com.garvozo.ignition.designer.mvvm.binders.swing.AbstractBindableTableModel;

/**
 * Rows of the status table. Every cell holds the whole StatusItem; StatusSectionTableCellRenderer
 * shows the name and subtitle in column 0 and the value in column 1.
 */
class StatusSectionTableModel extends AbstractBindableTableModel<StatusItem> {

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? "Name" : "Value";
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return getItem(rowIndex);
    }
}
