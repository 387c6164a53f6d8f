// Stand-in for the host platform's FlowNavigationPanel: a flow panel that scrolls sideways when it
// is wider than the editor.
package com.garvozo.ignition.designer.gui.flowpane;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class FlowNavigationPanel extends JPanel {

    public FlowNavigationPanel(FlowPanel<?> flowPanel) {
        super(new BorderLayout());
        var scrollPane = new JScrollPane(flowPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(null);
        add(scrollPane, BorderLayout.CENTER);
    }
}
