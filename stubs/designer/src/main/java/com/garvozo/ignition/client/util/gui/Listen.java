// Stand-in for the host platform's Listen: short ways to attach listeners.
package com.garvozo.ignition.client.util.gui;

import javax.swing.AbstractButton;

public final class Listen {

    private Listen() {
    }

    public static void toAction(AbstractButton button, Runnable action) {
        button.addActionListener(e -> action.run());
    }
}
