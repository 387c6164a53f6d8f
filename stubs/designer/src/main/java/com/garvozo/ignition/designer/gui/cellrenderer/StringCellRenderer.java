// Stand-in for the host platform's StringCellRenderer: renders table text at the chosen vertical
// alignment, optionally on alternating row shades.
package com.garvozo.ignition.designer.gui.cellrenderer;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class StringCellRenderer extends DefaultTableCellRenderer {

    public enum TextVerticalAlignment {
        TOP(SwingConstants.TOP);

        private final int alignment;

        TextVerticalAlignment(int alignment) {
            this.alignment = alignment;
        }
    }

    private final boolean striped;

    public StringCellRenderer(TextVerticalAlignment alignment) {
        this(alignment, false);
    }

    /**
     * @param striped whether unselected odd rows get a shaded background
     */
    public StringCellRenderer(TextVerticalAlignment alignment, boolean striped) {
        this.striped = striped;
        setVerticalAlignment(alignment.alignment);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (!isSelected) {
            setBackground(striped && row % 2 == 1 ? IgnitionLookAndFeel.Colors.Base100 : table.getBackground());
        }
        return this;
    }
}
