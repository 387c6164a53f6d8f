// Stand-in for the host platform's ExpressionTable: a key/value table of items, each row made from
// an item by the converter and back. Keys are typed or picked from the key editor's list; values
// are the text of expressions. The stand-in offers no completion of expression functions, so the
// function factory is not read.
package com.garvozo.ignition.designer.gui.expression;

import com.garvozo.ignition.common.expressions.FunctionFactory;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

public class ExpressionTable<T> extends JTable {

    /**
     * Turns an item into the key and value of its row, and a row back into an item.
     */
    public interface ExpressionTableConverter<T> {
        Object getKey(T item);

        Object getValue(T item);

        T create(Object key, Object value);
    }

    private final ExpressionTableConverter<T> converter;
    private final DefaultTableModel tableModel = new DefaultTableModel(new Object[]{"Key", "Value"}, 0);

    public ExpressionTable(ExpressionTableConverter<T> converter, FunctionFactory functionFactory, JComboBox<String> keyEditor) {
        this.converter = converter;
        setModel(tableModel);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getTableHeader().setReorderingAllowed(false);
        getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(keyEditor));
    }

    public void setContent(List<T> items) {
        stopEditing();
        tableModel.setRowCount(0);
        if (items != null) {
            items.forEach(item -> tableModel.addRow(new Object[]{converter.getKey(item), converter.getValue(item)}));
        }
    }

    public List<T> getItems() {
        stopEditing();
        List<T> items = new ArrayList<>();
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            items.add(converter.create(tableModel.getValueAt(row, 0), tableModel.getValueAt(row, 1)));
        }
        return items;
    }

    public void addRow() {
        stopEditing();
        tableModel.addRow(new Object[]{"", ""});
        int row = tableModel.getRowCount() - 1;
        getSelectionModel().setSelectionInterval(row, row);
    }

    public void removeSelectedRow() {
        stopEditing();
        int row = getSelectedRow();
        if (row >= 0) {
            tableModel.removeRow(convertRowIndexToModel(row));
        }
    }

    private void stopEditing() {
        if (isEditing()) {
            getCellEditor().stopCellEditing();
        }
    }
}
