// Part of the host stand-in: the blank icon that stands for art the stand-in does not ship.
package com.garvozo.ignition.client.icons;

import java.awt.Component;
import java.awt.Graphics;

public record PlaceholderIcon(int width, int height) implements InteractiveIcon {

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // blank: the art is not shipped
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
