// Stand-in for the host platform's EnableComponentSupport: enables or disables every component
// inside a container, which Swing does not do by itself.
package com.garvozo.ignition.designer.gui;

import java.awt.Component;
import java.awt.Container;

public class EnableComponentSupport {

    private final Container container;

    public EnableComponentSupport(Container container) {
        this.container = container;
    }

    public void setEnabled(boolean enabled) {
        setEnabled(container, enabled);
    }

    private static void setEnabled(Container parent, boolean enabled) {
        for (Component child : parent.getComponents()) {
            child.setEnabled(enabled);
            if (child instanceof Container container) {
                setEnabled(container, enabled);
            }
        }
    }
}
