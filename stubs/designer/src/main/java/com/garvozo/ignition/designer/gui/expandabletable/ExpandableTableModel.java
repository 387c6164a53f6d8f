// Stand-in for the host platform's ExpandableTableModel: a table model whose rows can be expanded.
package com.garvozo.ignition.designer.gui.expandabletable;

public interface ExpandableTableModel {

    boolean isExpanded(int row);

    void setExpanded(int row, boolean expanded);

    /**
     * The text a row's expandable cell shows in its current state.
     */
    String getDisplayedText(int row);
}
