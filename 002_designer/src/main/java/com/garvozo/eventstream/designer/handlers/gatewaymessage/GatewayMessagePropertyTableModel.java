/*
 * Two-column table model that exposes each property item's key and value. Reads and writes go
 * straight to the item at the given row, so edits change the items in the bound list in place.
 */
package com.garvozo.eventstream.designer.handlers.gatewaymessage;

import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.designer.mvvm.binders.swing.AbstractBindableTableModel;

class GatewayMessagePropertyTableModel extends AbstractBindableTableModel<GatewayMessagePropertyItem> {

    public static final int KEY_COLUMN = 0;
    public static final int VALUE_COLUMN = 1;

    public GatewayMessagePropertyTableModel() {
    }

    @Override
    public String getColumnName(int column) {
        return switch (column) {
            case KEY_COLUMN -> "Key";
            case VALUE_COLUMN -> "Value";
            // An unknown column gets a placeholder header, while getValueAt and setValueAt throw
            // for one.
            default -> "Undefined";
        };
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return switch (columnIndex) {
            case KEY_COLUMN -> getItem(rowIndex).key();
            case VALUE_COLUMN -> getItem(rowIndex).value();
            default -> throw new IllegalStateException("Invalid column index: %d".formatted(columnIndex));
        };
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {

        var item = getItem(rowIndex);

        switch (columnIndex) {
            // The casts assume the key column's editor returns a String and the value column's
            // editor returns an ExpressionValue; any other type throws ClassCastException.
            case KEY_COLUMN -> item.setKey((String) value);
            case VALUE_COLUMN -> item.setValue((ExpressionValue) value);
            default -> throw new IllegalStateException("Invalid column index: %d".formatted(columnIndex));
        }
    }
}
