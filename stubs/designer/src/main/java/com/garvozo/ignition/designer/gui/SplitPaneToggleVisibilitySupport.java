// Stand-in for the host platform's SplitPaneToggleVisibilitySupport: a split pane one of whose
// sides can be hidden and shown again, keeping the divider where it was.
package com.garvozo.ignition.designer.gui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

public class SplitPaneToggleVisibilitySupport {

    public enum HideOption { LEFT_OR_TOP, RIGHT_OR_BOTTOM }

    private final HideOption hideOption;
    private final boolean initiallyVisible;
    private final double dividerProportion;
    private final int dividerSize;
    private JSplitPane splitPane;
    private int lastDividerLocation = -1;

    /**
     * @param initiallyVisible  whether the hideable side shows at first
     * @param dividerProportion where the divider first sits, as a share of the pane
     * @param dividerSize       the divider's width while both sides show
     */
    public SplitPaneToggleVisibilitySupport(HideOption hideOption, boolean initiallyVisible, double dividerProportion, int dividerSize) {
        this.hideOption = hideOption;
        this.initiallyVisible = initiallyVisible;
        this.dividerProportion = dividerProportion;
        this.dividerSize = dividerSize;
    }

    public JSplitPane initialize(int orientation, JComponent first, JComponent second, boolean continuousLayout) {
        splitPane = new JSplitPane(orientation, continuousLayout, first, second);
        splitPane.setResizeWeight(dividerProportion);
        splitPane.setDividerSize(dividerSize);
        splitPane.setBorder(null);
        if (initiallyVisible) {
            splitPane.setDividerLocation(dividerProportion);
        } else {
            hideComponent();
        }
        return splitPane;
    }

    private Component hideable() {
        return hideOption == HideOption.LEFT_OR_TOP ? splitPane.getLeftComponent() : splitPane.getRightComponent();
    }

    public void showComponent() {
        if (hideable().isVisible()) {
            return;
        }
        hideable().setVisible(true);
        splitPane.setDividerSize(dividerSize);
        if (lastDividerLocation > 0) {
            splitPane.setDividerLocation(lastDividerLocation);
        } else {
            splitPane.setDividerLocation(dividerProportion);
        }
    }

    public void hideComponent() {
        if (!hideable().isVisible()) {
            return;
        }
        lastDividerLocation = splitPane.getDividerLocation();
        hideable().setVisible(false);
        splitPane.setDividerSize(0);
    }
}
