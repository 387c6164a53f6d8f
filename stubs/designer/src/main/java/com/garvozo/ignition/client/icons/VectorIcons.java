// Stand-in for the host platform's VectorIcons: named vector icons in a colour. The art is not
// shipped, so each icon is a blank 16x16 placeholder.
package com.garvozo.ignition.client.icons;

import java.awt.Color;

import javax.swing.Icon;

public final class VectorIcons {

    private VectorIcons() {
    }

    public static Icon get(String name, Color color) {
        return new PlaceholderIcon(16, 16);
    }
}
