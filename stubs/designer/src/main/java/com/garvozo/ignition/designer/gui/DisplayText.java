// Stand-in for the host platform's DisplayText: a value that names itself for display.
package com.garvozo.ignition.designer.gui;

public interface DisplayText {
    String getText();
}
