// Stand-in for the host platform's ExpandTextExpandableCellRenderer: renders an ExpandableCell as
// its one-line text, or as its whole expanded text when its row is expanded, with a marker for
// rows that can expand.
package com.garvozo.ignition.designer.gui.expandabletable;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Component;
import java.util.function.IntPredicate;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

public class ExpandTextExpandableCellRenderer extends JTextArea implements TableCellRenderer {

    private final IntPredicate isExpanded;
    private final int expandableColumn;
    private final boolean striped;

    /**
     * @param isExpanded       whether a model row is expanded
     * @param expandableColumn the model column whose cells expand
     * @param striped          whether unselected odd rows get a shaded background
     */
    public ExpandTextExpandableCellRenderer(IntPredicate isExpanded, int expandableColumn, boolean striped) {
        this.isExpanded = isExpanded;
        this.expandableColumn = expandableColumn;
        this.striped = striped;
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        int modelRow = table.convertRowIndexToModel(row);
        boolean expanded = table.convertColumnIndexToModel(column) == expandableColumn && isExpanded.test(modelRow);
        setText(value instanceof ExpandableCell cell ? text(cell.expandableState(), expanded) : value == null ? "" : value.toString());
        setFont(table.getFont());
        if (isSelected) {
            setBackground(table.getSelectionBackground());
            setForeground(table.getSelectionForeground());
        } else {
            setBackground(striped && row % 2 == 1 ? IgnitionLookAndFeel.Colors.Base100 : table.getBackground());
            setForeground(table.getForeground());
        }
        return this;
    }

    protected String text(ExpandableCell.ExpandableState state, boolean expanded) {
        if (!state.isExpandable()) {
            return state.unexpandedText();
        }
        return expanded ? "\u25BE " + state.expandedText() : "\u25B8 " + state.unexpandedText();
    }
}
