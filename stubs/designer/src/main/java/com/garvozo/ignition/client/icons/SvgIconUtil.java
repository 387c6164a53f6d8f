// Stand-in for the host platform's SvgIconUtil: the designer's named SVG icons, tinted. The art is
// not shipped, so each icon is a blank placeholder of the requested size.
package com.garvozo.ignition.client.icons;

import java.awt.Color;

import javax.swing.Icon;

public final class SvgIconUtil {

    private static final int DEFAULT_SIZE = 16;

    private SvgIconUtil() {
    }

    public static Icon getIcon(String name, Color color) {
        return getIcon(name, DEFAULT_SIZE, DEFAULT_SIZE, color);
    }

    /**
     * @param color the tint, or null for the icon's own colours
     */
    public static Icon getIcon(String name, int width, int height, Color color) {
        return new PlaceholderIcon(width, height);
    }
}
