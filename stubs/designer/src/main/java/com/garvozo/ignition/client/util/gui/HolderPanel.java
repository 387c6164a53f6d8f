// Stand-in for the host platform's HolderPanel: shows one component at a time, filling the panel.
package com.garvozo.ignition.client.util.gui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class HolderPanel<T extends JComponent> extends JPanel {

    private T component;

    public HolderPanel() {
        super(new BorderLayout());
    }

    /**
     * Replaces the shown component; null leaves the panel empty.
     */
    public void setComponent(T component) {
        if (this.component == component) {
            return;
        }
        if (this.component != null) {
            remove(this.component);
        }
        this.component = component;
        if (component != null) {
            add(component, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }
}
