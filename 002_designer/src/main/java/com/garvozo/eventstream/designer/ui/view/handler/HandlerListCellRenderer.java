/*
 * Renders each handler in the list as a padded label, using one panel that is restyled and
 * returned for every cell. Selection and the handler's enabled flag decide the colours and whether
 * a disabled suffix is appended.
 */
package com.garvozo.eventstream.designer.ui.view.handler;

import static com.garvozo.ignition.client.IgnitionLookAndFeel.Colors.Base000;
import static com.garvozo.ignition.client.IgnitionLookAndFeel.Colors.Base700;
import static com.garvozo.ignition.client.IgnitionLookAndFeel.Colors.Base900;
import static com.garvozo.ignition.client.IgnitionLookAndFeel.Colors.Primary;

import com.garvozo.eventstream.designer.ui.viewmodel.handler.HandlerEditorInfo;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import net.miginfocom.swing.MigLayout;

class HandlerListCellRenderer extends JPanel implements ListCellRenderer<HandlerEditorInfo> {

    private final JLabel label = new JLabel();

    public HandlerListCellRenderer() {
        setLayout(new MigLayout("ins 4 8 4 8, wrap", "[grow]", ""));
        add(label, "grow");
    }

    @Override
    public Component getListCellRendererComponent(
        JList<? extends HandlerEditorInfo> list,
        HandlerEditorInfo value,
        int index,
        boolean isSelected,
        boolean cellHasFocus
    ) {
        var backcolor = isSelected ? Primary : Base000;
        var foreColor = isSelected ? Base000 : Base900;
        String postFix = "";
        // The same label serves every row, so each property is reset on every call rather than
        // carried over from the previous cell.
        label.setEnabled(true);

        // For a disabled handler named Log the text becomes "Log (Disabled)". When unselected it
        // is drawn in Base700, while a selected one keeps the selection colours.
        if (!value.isEnabled()) {
            postFix = " (Disabled)";
            if (!isSelected) {
                foreColor = Base700;
            }
        }
        label.setText(String.format("%s%s", value.getName(), postFix));

        label.setBackground(backcolor);
        label.setForeground(foreColor);

        setBackground(backcolor);

        return this;
    }
}
