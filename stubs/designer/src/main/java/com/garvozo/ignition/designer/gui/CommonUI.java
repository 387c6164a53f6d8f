// Stand-in for the host platform's CommonUI.
package com.garvozo.ignition.designer.gui;

import java.awt.Component;
import java.awt.Window;

public final class CommonUI {

    private CommonUI() {
    }

    public static void centerComponent(Window window, Component parent) {
        window.setLocationRelativeTo(parent);
    }
}
