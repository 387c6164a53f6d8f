/*
 * Renders each status table cell as a panel holding a main label and a smaller optional sub label,
 * kept vertically centered by growing struts above and below them. One panel instance is reused
 * for all cells, so each call resets the text, visibility and colors for the cell being drawn.
 * Column 0 shows the item's name and subtitle, and the other columns show only its value.
 * Unselected rows alternate background colors.
 */
package com.garvozo.eventstream.designer.ui.view.status;

import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusItem;
import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

class StatusSectionTableCellRenderer extends JPanel implements TableCellRenderer {

    private final JLabel label = new JLabel("Main");
    private final JLabel subLabel = new JLabel("Sub");

    public StatusSectionTableCellRenderer() {
        // The first and last rows grow and hold the empty struts, so they split any extra height
        // equally and center the labels.
        setLayout(new MigLayout("ins 0 8 0 8, gapy 0, wrap 1", "[grow]", "[grow][][][grow]"));

        Font font = label.getFont().deriveFont(11f);
        label.setFont(font);
        // Derived from the 11 point font, so the sub label is 9 point in the same family.
        subLabel.setFont(font.deriveFont(9.0f));
        add(Box.createVerticalStrut(0),"grow");
        add(label, "ay center");
        add(subLabel, "hidemode 3");
        add(Box.createVerticalStrut(0),"grow");
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        if (value instanceof StatusItem item) {
            // Set from the subtitle first, then forced off for any column other than 0.
            subLabel.setVisible(item.getSubtitle() != null);

            if (column == 0) {
                label.setText(item.getName());
                subLabel.setText(item.getSubtitle());
            } else {
                label.setText(item.getValue());
                subLabel.setVisible(false);
            }
        }

        label.setEnabled(true);

        // A selected cell gets the Primary background with Base000 text.
        Color backcolor = isSelected ? IgnitionLookAndFeel.Colors.Primary : IgnitionLookAndFeel.Colors.Base000;
        Color foreColor = isSelected ? IgnitionLookAndFeel.Colors.Base000 : IgnitionLookAndFeel.Colors.Base900;

        if (!isSelected) {
            // Row 0 gets Base000 and row 1 gets Base100, alternating from there.
            backcolor = (row % 2 == 0) ? IgnitionLookAndFeel.Colors.Base000 : IgnitionLookAndFeel.Colors.Base100;
        }

        label.setForeground(foreColor);
        // The variable is reused for the sub label, which uses the Base800 color when the row is
        // not selected.
        foreColor = isSelected ? IgnitionLookAndFeel.Colors.Base000 : IgnitionLookAndFeel.Colors.Base800;
        subLabel.setForeground(foreColor);

        setBackground(backcolor);

        return this;
    }
}
