// Stand-in for the commercial look-and-feel's ButtonBar: a plain panel of buttons side by side.
package de.javasoft.syntheticaaddons;

import java.awt.FlowLayout;

import javax.swing.JPanel;

public class ButtonBar extends JPanel {

    public ButtonBar() {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    }
}
