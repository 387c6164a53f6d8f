/*
 * Swing panel showing one centered warning message. create builds it with the text in place, and
 * setWarnText replaces the text later.
 */
package com.garvozo.eventstream.designer;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("unused")
class EventStreamResourceEditorWarnPanel extends JPanel {

    private final JLabel label = new JLabel();

    public EventStreamResourceEditorWarnPanel() {
        setLayout(new BorderLayout());
        // BorderLayout.CENTER stretches the label across the whole panel, so centering the text
        // centers the message.
        label.setHorizontalAlignment(JLabel.CENTER);
        add(label, BorderLayout.CENTER);
    }

    public void setWarnText(String text) {
        label.setText(text);
    }

    public static EventStreamResourceEditorWarnPanel create(String warnText) {
        EventStreamResourceEditorWarnPanel panel = new EventStreamResourceEditorWarnPanel();
        panel.setWarnText(warnText);
        return panel;
    }
}
