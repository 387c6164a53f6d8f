// Stand-in for the host platform's MessagePanel: a centred message with an optional description
// under it, shown where there is nothing else to show.
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MessagePanel extends JPanel {

    /**
     * @param description may be null
     */
    public MessagePanel(String message, String description) {
        setLayout(new MigLayout("fill, wrap 1", "[center]", "push[][]push"));
        JLabel messageLabel = new JLabel(message);
        messageLabel.setFont(messageLabel.getFont().deriveFont(Font.BOLD, 14f));
        add(messageLabel);
        if (description != null) {
            JLabel descriptionLabel = new JLabel(description);
            descriptionLabel.setForeground(IgnitionLookAndFeel.Colors.Base800);
            add(descriptionLabel);
        }
    }
}
