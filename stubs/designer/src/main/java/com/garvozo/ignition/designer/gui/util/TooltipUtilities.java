// Stand-in for the host platform's TooltipUtilities.
package com.garvozo.ignition.designer.gui.util;

import javax.swing.JComponent;

public final class TooltipUtilities {

    private TooltipUtilities() {
    }

    /**
     * Sets an HTML tooltip wrapped at the given width in pixels.
     */
    public static void setTooltip(JComponent component, String html, int width) {
        component.setToolTipText("<html><div style='width: %dpx'>%s</div></html>".formatted(width, html));
    }
}
