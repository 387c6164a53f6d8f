// Stand-in for the host platform's StopCellEditTableSupport: ends the cell edits of all tables in
// a container, so their models hold what the user typed.
package com.garvozo.ignition.designer.gui.util;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTable;

public class StopCellEditTableSupport {

    private final Container container;

    public StopCellEditTableSupport(Container container) {
        this.container = container;
    }

    public void stopCellEditing() {
        stopCellEditing(container);
    }

    private static void stopCellEditing(Container parent) {
        for (Component child : parent.getComponents()) {
            if (child instanceof JTable table && table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            if (child instanceof Container container) {
                stopCellEditing(container);
            }
        }
    }
}
