/*
 * A two-column model over TestResultItem rows for TestResultTable. Name shows the item key as a
 * String, which picks up the table's String renderer. Description returns the item itself so the
 * expandable support can read its state. Any column index other than 0 or 1 throws
 * IllegalStateException.
 */
package com.garvozo.eventstream.designer.ui.view.test;

import com.garvozo.ignition.designer.gui.expandabletable.AbstractExpandableBindableTableModel;
import com.garvozo.ignition.designer.gui.expandabletable.ExpandableTableModel;

class TestResultTableModel extends AbstractExpandableBindableTableModel<TestResultItem> implements ExpandableTableModel {
    @Override
    public String getColumnName(int column) {
        return column == 0 ? "Name" : "Description";
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        TestResultItem item = super.getItem(rowIndex);
        return switch (columnIndex) {
            case 0 -> item.key();
            // The item itself is returned rather than a string, so the expandable renderer can
            // choose between its title and its expanded text.
            case 1 -> item;
            default -> throw new IllegalStateException("Invalid column index: %d".formatted(columnIndex));
        };
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return switch (columnIndex) {
            case 0 -> String.class;
            // This class has to match the object that getValueAt returns for column 1.
            case 1 -> TestResultItem.class;
            default -> throw new IllegalStateException("Invalid column index: " + columnIndex);
        };
    }
}
