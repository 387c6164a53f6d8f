// Stand-in for the host platform's UIUtils.
package com.garvozo.ignition.designer.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;

public final class UIUtils {

    private static final int FIELD_HEIGHT = 26;

    private UIUtils() {
    }

    /**
     * Gives the single-line fields inside the container (text fields, combo boxes, spinners) one
     * common height.
     */
    public static void adjustSizeForAllComponents(Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof JTextField
                || child instanceof JComboBox<?> || child instanceof JSpinner) {
                Dimension preferred = child.getPreferredSize();
                child.setPreferredSize(new Dimension(preferred.width, FIELD_HEIGHT));
            } else if (child instanceof Container nested) {
                adjustSizeForAllComponents(nested);
            }
        }
    }
}
