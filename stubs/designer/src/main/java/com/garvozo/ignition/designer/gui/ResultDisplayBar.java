// Stand-in for the host platform's ResultDisplayBar: a bar under an editor showing the outcome of
// the last check (e.g. a compile) with its message.
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ResultDisplayBar extends JPanel {

    public enum State { INITIAL, SUCCESS, ERROR }

    private final JLabel titleLabel = new JLabel();
    private final JLabel messageLabel = new JLabel();

    public ResultDisplayBar() {
        setLayout(new MigLayout("ins 4 8 4 8, gapx 8", "[][grow]", ""));
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        add(titleLabel);
        add(messageLabel, "growx, width 0:null:null");
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Border));
        setState(State.INITIAL);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
        messageLabel.setToolTipText(message);
    }

    public void setState(State state) {
        messageLabel.setForeground(switch (state) {
            case ERROR -> IgnitionLookAndFeel.Colors.IndicatorError;
            case SUCCESS -> IgnitionLookAndFeel.Colors.Base900;
            case INITIAL -> IgnitionLookAndFeel.Colors.Base700;
        });
    }
}
