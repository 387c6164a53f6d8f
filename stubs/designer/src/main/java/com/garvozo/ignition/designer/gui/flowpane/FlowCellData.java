// Stand-in for the host platform's FlowCellData: what a flow cell shows. Immutable; each "with"
// gives a copy with one thing changed.
package com.garvozo.ignition.designer.gui.flowpane;

import com.garvozo.ignition.client.icons.InteractiveIcon;

public record FlowCellData(String header, String typeText, String typeTooltip, String statusText, String errorText,
                           boolean enabled, boolean visible, InteractiveIcon icon) {

    public static FlowCellData empty() {
        return new FlowCellData("", "", null, "", null, true, true, null);
    }

    public FlowCellData withHeader(String header) {
        return new FlowCellData(header, typeText, typeTooltip, statusText, errorText, enabled, visible, icon);
    }

    public FlowCellData withTypeText(String typeText) {
        return new FlowCellData(header, typeText, typeTooltip, statusText, errorText, enabled, visible, icon);
    }

    public FlowCellData withTypeTooltip(String typeTooltip) {
        return new FlowCellData(header, typeText, typeTooltip, statusText, errorText, enabled, visible, icon);
    }

    public FlowCellData withStatusText(String statusText) {
        return new FlowCellData(header, typeText, typeTooltip, statusText, errorText, enabled, visible, icon);
    }

    /**
     * Null clears the error.
     */
    public FlowCellData withErrorText(String errorText) {
        return new FlowCellData(header, typeText, typeTooltip, statusText, errorText, enabled, visible, icon);
    }

    public FlowCellData withEnabled(boolean enabled) {
        return new FlowCellData(header, typeText, typeTooltip, statusText, errorText, enabled, visible, icon);
    }

    public FlowCellData withVisible(boolean visible) {
        return new FlowCellData(header, typeText, typeTooltip, statusText, errorText, enabled, visible, icon);
    }

    public FlowCellData withIcon(InteractiveIcon icon) {
        return new FlowCellData(header, typeText, typeTooltip, statusText, errorText, enabled, visible, icon);
    }
}
