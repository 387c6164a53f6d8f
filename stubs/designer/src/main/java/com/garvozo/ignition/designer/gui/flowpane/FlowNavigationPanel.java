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
        // The scroll bar always takes its room under the cells, and the cells' height, which grows
        // with their status and error lines, reaches the editor's layout.
        var scrollPane = new JScrollPane(flowPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS) {
            @Override
            public boolean isValidateRoot() {
                return false;
            }
        };
        scrollPane.setBorder(null);
        add(scrollPane, BorderLayout.CENTER);
    }
}
