// Stand-in for the host platform's CellRegionSupport: reacts to clicks on the cells of one column
// of a table.
package com.garvozo.ignition.designer.gui.region;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.function.IntConsumer;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

public final class CellRegionSupport {

    private static final Object KEY = CellRegionSupport.class;

    private CellRegionSupport() {
    }

    /**
     * @param column  the model column whose cells react
     * @param onClick gets the model row of a left click on such a cell
     */
    public static void install(JTable table, int column, IntConsumer onClick) {
        uninstall(table);
        MouseListener listener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                int viewColumn = table.columnAtPoint(e.getPoint());
                if (SwingUtilities.isLeftMouseButton(e) && row >= 0 && viewColumn >= 0
                    && table.convertColumnIndexToModel(viewColumn) == column) {
                    onClick.accept(table.convertRowIndexToModel(row));
                }
            }
        };
        table.addMouseListener(listener);
        table.putClientProperty(KEY, listener);
    }

    public static void uninstall(JTable table) {
        if (table.getClientProperty(KEY) instanceof MouseListener listener) {
            table.removeMouseListener(listener);
            table.putClientProperty(KEY, null);
        }
    }
}
