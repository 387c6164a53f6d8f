/*
 * Draws each entry of the section list as a row holding the section label and, beside it, an
 * optional subtext. One renderer instance serves every cell, so each call resets the text, colours
 * and enabled state from the value it receives. Selected rows get the primary colour as background
 * with light text. The text comes from the last emission of the view model's streams, not from
 * live subscriptions.
 */
package com.garvozo.eventstream.designer.ui.view;

import com.garvozo.eventstream.designer.ui.viewmodel.EnabledBindable;
import com.garvozo.eventstream.designer.ui.viewmodel.SectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.Subtexter;
import com.garvozo.ignition.client.IgnitionLookAndFeel.Colors;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * This is the JLabel with secondary description of the section panel
 */
public class SectionListCellRenderer extends JPanel implements ListCellRenderer<SectionPanelViewModel> {

    private final JLabel label = new JLabel();
    private final JLabel subtextLabel = new JLabel();

    public SectionListCellRenderer() {
        // The row has 4-pixel vertical and 8-pixel horizontal insets and two columns. The
        // subtext's minimum width of 5 lets it shrink beside a long label.
        setLayout(new MigLayout("ins 4 8 4 8, gap 0, wrap 2", "[][]", ""));

        add(label, "");
        add(subtextLabel, "growx, width 5:null:null");
    }

    @Override
    public Component getListCellRendererComponent(
            JList<? extends SectionPanelViewModel> list,
            SectionPanelViewModel value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {
        Color backcolor = isSelected? Colors.Primary : Colors.Base000;
        Color foreColor = isSelected? Colors.Base000: Colors.Base900;
        Color subtextForeColor = isSelected? Colors.Base000: Colors.Base800;

        String sectionLabel = getSectionLabel(value);

        String postFix = "";
        // The renderer is reused for every row, so the enabled state is reset on each call.
        label.setEnabled(true);
        // A section whose last enabled emission is false gets the " (Disabled)" suffix, so a label
        // X becomes "X (Disabled)". Its text is dimmed only when the row is unselected, so a
        // selected row keeps light text on the primary colour.
        if (value instanceof EnabledBindable enabled && enabled.enabled().lastEmission().equals(false)) {
            postFix = " (Disabled)";
            if (!isSelected) foreColor = Colors.Base700;
        }
        label.setText(String.format("%s%s", sectionLabel, postFix));

        label.setBackground(backcolor);
        label.setForeground(foreColor);
        subtextLabel.setBackground(backcolor);
        subtextLabel.setForeground(subtextForeColor);

        setBackground(backcolor);
        updateSubtext(value);
        return this;
    }

    private String getSectionLabel(SectionPanelViewModel value) {
        String sectionLabel = value.sectionLabel().lastEmission();
        // An empty section label falls back to the view model's name.
        if (sectionLabel.isEmpty()) {
            return value.getName();
        }
        return sectionLabel;
    }

    private void updateSubtext(SectionPanelViewModel viewModel) {
        if (viewModel instanceof Subtexter subtexter) {
            subtextLabel.setText(subtexter.subtext().lastEmission());
        } else {
            // Clearing the subtext keeps text from a previously rendered row from showing on a
            // section that has no subtext.
            subtextLabel.setText("");
        }
    }
}
