// Stand-in for the host platform's ButtonBinders.
package com.garvozo.ignition.designer.mvvm.binders.swing;

import java.awt.event.ActionListener;

import javax.swing.AbstractButton;

public final class ButtonBinders {

    private ButtonBinders() {
    }

    public static void removeAllActionListeners(AbstractButton... buttons) {
        for (AbstractButton button : buttons) {
            for (ActionListener listener : button.getActionListeners()) {
                button.removeActionListener(listener);
            }
        }
    }
}
