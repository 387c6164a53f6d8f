// Stand-in for the host platform's FlowCell: one step of a flow, shown as a box with its icon,
// header, type, status and error; it stands for a value (e.g. a section's view model).
package com.garvozo.ignition.designer.gui.flowpane;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Font;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FlowCell<T> extends JPanel {

    /**
     * FLOW cells are joined by arrows; a NON_FLOW cell stands apart.
     */
    public enum Type { FLOW, NON_FLOW }

    private final JLabel arrowLabel = new JLabel("\u2192");
    private final JLabel iconLabel = new JLabel();
    private final JLabel headerLabel = new JLabel();
    private final JLabel typeLabel = new JLabel();
    private final JLabel statusLabel = new JLabel();
    private final JLabel errorLabel = new JLabel();
    private final Set<String> markers = new HashSet<>();
    private Type type = Type.FLOW;
    private T value;

    public FlowCell() {
        setLayout(new MigLayout("ins 4 8 4 8, gap 2, hidemode 3, wrap 3", "[][][]", ""));
        headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));
        typeLabel.setForeground(IgnitionLookAndFeel.Colors.Base800);
        statusLabel.setForeground(IgnitionLookAndFeel.Colors.Base800);
        errorLabel.setForeground(IgnitionLookAndFeel.Colors.IndicatorError);
        add(arrowLabel, "spany 3");
        add(iconLabel, "spany 3");
        add(headerLabel);
        add(typeLabel, "skip 2");
        add(statusLabel, "skip 2");
        add(errorLabel, "skip 2");
        arrowLabel.setVisible(false);
        setSelected(false);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void addMarker(String marker) {
        markers.add(marker);
    }

    public boolean hasMarker(String marker) {
        return markers.contains(marker);
    }

    /**
     * Whether an arrow from the previous cell leads into this one.
     */
    void setLeadingArrow(boolean leadingArrow) {
        arrowLabel.setVisible(leadingArrow);
    }

    void setSelected(boolean selected) {
        setBackground(selected ? IgnitionLookAndFeel.Colors.Base100 : IgnitionLookAndFeel.Colors.Base000);
        setBorder(BorderFactory.createLineBorder(selected ? IgnitionLookAndFeel.Colors.Primary : IgnitionLookAndFeel.Colors.Border));
    }

    public void setData(FlowCellData data) {
        iconLabel.setIcon(data.icon());
        headerLabel.setText(data.header());
        typeLabel.setText(data.typeText());
        typeLabel.setVisible(data.typeText() != null && !data.typeText().isEmpty());
        setToolTipText(data.typeTooltip());
        statusLabel.setText(data.statusText());
        errorLabel.setText(data.errorText());
        errorLabel.setVisible(data.errorText() != null);
        headerLabel.setEnabled(data.enabled());
        typeLabel.setEnabled(data.enabled());
        setVisible(data.visible());
        revalidate();
        repaint();
    }
}
