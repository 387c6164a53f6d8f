// Stand-in for the host platform's OperationPanel: a narrow column of small buttons (add, remove,
// move, browse) beside a list or table.
package com.garvozo.ignition.designer.gui;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class OperationPanel extends JPanel {

    public enum ButtonType {
        ADD("+", "Add"),
        REMOVE("\u2212", "Remove"),
        SEPARATOR("", ""),
        MOVE_UP("\u2191", "Move Up"),
        MOVE_DOWN("\u2193", "Move Down"),
        BROWSE_TAGS("\u2026", "Browse Tags"),
        RUN_DIAGNOSTICS("\u2713", "Check");

        private final String symbol;
        private final String tooltip;

        ButtonType(String symbol, String tooltip) {
            this.symbol = symbol;
            this.tooltip = tooltip;
        }
    }

    public static class OperationPanelButton extends JButton {
        public OperationPanelButton(ButtonType type) {
            super(type.symbol);
            setToolTipText(type.tooltip);
            setMargin(new Insets(0, 0, 0, 0));
            setPreferredSize(new Dimension(20, 20));
        }
    }

    private final Map<ButtonType, OperationPanelButton> buttons = new EnumMap<>(ButtonType.class);

    public OperationPanel(List<ButtonType> types) {
        setLayout(new MigLayout("ins 0, gap 0, wrap 1, alignx center", "[20!]", ""));
        for (ButtonType type : types) {
            if (type == ButtonType.SEPARATOR) {
                add(new JSeparator(), "growx, gaptop 4, gapbottom 4");
            } else {
                var button = new OperationPanelButton(type);
                buttons.put(type, button);
                add(button, "w 20!, h 20!");
            }
        }
    }

    /**
     * Empty when the panel was built without that button.
     */
    public Optional<OperationPanelButton> getButton(ButtonType type) {
        return Optional.ofNullable(buttons.get(type));
    }
}
