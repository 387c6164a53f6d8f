// Stand-in for the host platform's ExpandableCell: a table item whose cell can open up to show
// more text than its single line.
package com.garvozo.ignition.designer.gui.expandabletable;

public interface ExpandableCell {

    ExpandableState expandableState();

    interface ExpandableState {
        /**
         * Identifies the item across list updates, so an expanded row stays expanded.
         */
        String id();

        boolean isExpandable();

        String expandedText();

        String unexpandedText();
    }
}
