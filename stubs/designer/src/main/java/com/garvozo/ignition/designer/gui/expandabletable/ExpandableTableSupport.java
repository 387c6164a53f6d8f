// Stand-in for the host platform's ExpandableTableSupport: a click on an expandable cell expands
// or collapses its row, and each row is as tall as the text it shows.
package com.garvozo.ignition.designer.gui.expandabletable;

import com.garvozo.ignition.designer.gui.region.CellRegionSupport;

import javax.swing.JTable;

public final class ExpandableTableSupport {

    /**
     * STANDARD keeps the column's own renderer; TITLE_TEXT renders the title and, when expanded,
     * the expanded text under it.
     */
    public enum ExpandableRendererType { STANDARD, TITLE_TEXT }

    private ExpandableTableSupport() {
    }

    public static void install(JTable table, ExpandableTableModel model, ExpandableRendererType type, int column) {
        if (type == ExpandableRendererType.TITLE_TEXT) {
            table.getColumnModel().getColumn(table.convertColumnIndexToView(column)).setCellRenderer(
                new ExpandTextExpandableCellRenderer(model::isExpanded, column, false) {
                    @Override
                    protected String text(ExpandableCell.ExpandableState state, boolean expanded) {
                        return expanded ? state.unexpandedText() + "\n" + state.expandedText() : state.unexpandedText();
                    }
                });
        }
        CellRegionSupport.install(table, column, row -> {
            model.setExpanded(row, !model.isExpanded(row));
            updateRowHeight(table, model, row);
        });
        table.getModel().addTableModelListener(e -> {
            for (int row = 0; row < table.getModel().getRowCount(); row++) {
                updateRowHeight(table, model, row);
            }
        });
    }

    private static void updateRowHeight(JTable table, ExpandableTableModel model, int row) {
        if (row >= table.getModel().getRowCount()) {
            return;
        }
        String text = model.getDisplayedText(row);
        int lines = text == null ? 1 : Math.max(1, text.split("\n", -1).length);
        int lineHeight = table.getFontMetrics(table.getFont()).getHeight();
        int height = Math.max(table.getRowHeight(), lines * lineHeight + 4);
        int viewRow = table.convertRowIndexToView(row);
        if (viewRow >= 0 && table.getRowHeight(viewRow) != height) {
            table.setRowHeight(viewRow, height);
        }
    }
}
