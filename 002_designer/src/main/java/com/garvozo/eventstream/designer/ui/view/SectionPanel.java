package com.garvozo.eventstream.designer.ui.view;

import com.garvozo.ignition.client.util.gui.Disposable;

import javax.swing.JPanel;

/**
 * Parent class for all panels that can be shown in the main panel.
 */
public abstract class SectionPanel extends JPanel implements Disposable {
    public SectionPanel() {
        super();
    }

    /**
     * Only removes child components; a subclass releases anything else it holds.
     */
    public void dispose() {
        removeAll();
    }
}
