// Stand-in for the host platform's InlineTipLabel: a muted, wrapping tip shown inside a form.
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import javax.swing.JLabel;

public class InlineTipLabel extends JLabel {

    public InlineTipLabel(String tip) {
        super("<html>" + tip + "</html>");
        setForeground(IgnitionLookAndFeel.Colors.Base800);
    }
}
