// Stand-in for the host platform's ComboBoxListCellRenderer: shows each item of a combo box as the
// text a function gives it.
package com.garvozo.ignition.designer.gui.cellrenderer;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ComboBoxListCellRenderer<T> implements ListCellRenderer<T> {

    private final DefaultListCellRenderer renderer = new DefaultListCellRenderer();
    private final Class<T> type;
    private final Function<T, String> toText;

    public ComboBoxListCellRenderer(Class<T> type, Function<T, String> toText) {
        this.type = type;
        this.toText = toText;
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
        String text = type.isInstance(value) ? toText.apply(value) : value == null ? "" : value.toString();
        return renderer.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}
