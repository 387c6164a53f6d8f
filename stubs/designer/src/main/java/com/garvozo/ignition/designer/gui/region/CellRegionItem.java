// Stand-in for the host platform's CellRegionItem: an item a table cell shows in regions: its
// key, its title and its text. Each falls back to the next: key to title, title to text, text to
// the item's toString.
package com.garvozo.ignition.designer.gui.region;

public interface CellRegionItem {

    default String key() {
        return titleText();
    }

    default String titleText() {
        return getText();
    }

    default String getText() {
        return toString();
    }
}
