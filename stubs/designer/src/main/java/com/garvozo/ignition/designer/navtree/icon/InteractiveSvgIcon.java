// Stand-in for the host platform's InteractiveSvgIcon: an SVG icon from the class path for every
// state of a tree node or cell. The art is not shipped, so each is a blank placeholder of its size.
package com.garvozo.ignition.designer.navtree.icon;

import com.garvozo.ignition.client.icons.InteractiveIcon;
import com.garvozo.ignition.client.icons.PlaceholderIcon;

public final class InteractiveSvgIcon {

    private static final int DEFAULT_SIZE = 16;

    private InteractiveSvgIcon() {
    }

    public static InteractiveIcon createIconAll(String path) {
        return createIconAll(path, DEFAULT_SIZE, DEFAULT_SIZE);
    }

    public static InteractiveIcon createIconAll(String path, int width, int height) {
        return new PlaceholderIcon(width, height);
    }
}
