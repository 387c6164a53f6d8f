// Stand-in for the host platform's AbstractExpandableBindableTableModel: a bindable table model of
// expandable items that remembers which items are expanded by their ids.
package com.garvozo.ignition.designer.gui.expandabletable;

import com.garvozo.ignition.designer.mvvm.binders.swing.AbstractBindableTableModel;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractExpandableBindableTableModel<T extends ExpandableCell> extends AbstractBindableTableModel<T>
    implements ExpandableTableModel {

    private final Set<String> expandedIds = new HashSet<>();

    @Override
    public boolean isExpanded(int row) {
        var state = getItem(row).expandableState();
        return state.isExpandable() && expandedIds.contains(state.id());
    }

    @Override
    public void setExpanded(int row, boolean expanded) {
        String id = getItem(row).expandableState().id();
        if (expanded) {
            expandedIds.add(id);
        } else {
            expandedIds.remove(id);
        }
        fireTableRowsUpdated(row, row);
    }

    @Override
    public String getDisplayedText(int row) {
        var state = getItem(row).expandableState();
        return isExpanded(row) ? state.expandedText() : state.unexpandedText();
    }
}
