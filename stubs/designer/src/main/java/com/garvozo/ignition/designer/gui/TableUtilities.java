// Stand-in for the host platform's TableUtilities.
package com.garvozo.ignition.designer.gui;

import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public final class TableUtilities {

    private TableUtilities() {
    }

    public static void setColumnFixedWidth(JTable table, int column, int width) {
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        tableColumn.setMinWidth(width);
        tableColumn.setMaxWidth(width);
        tableColumn.setPreferredWidth(width);
    }

    public static void installPlainFontTableHeader(JTable table) {
        if (table.getTableHeader() != null) {
            table.getTableHeader().setFont(table.getTableHeader().getFont().deriveFont(Font.PLAIN));
        }
    }
}
