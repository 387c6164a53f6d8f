// Stand-in for the host platform's MessageDisplayComponentSupport: holds a component's prompt,
// info or warning text and paints it centred over the component.
package com.garvozo.ignition.designer.mvvm.messagedisplay;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class MessageDisplayComponentSupport {

    private final JComponent component;
    private String text;
    private Color color;

    public MessageDisplayComponentSupport(JComponent component) {
        this.component = component;
    }

    public void setPromptText(String prompt) {
        show(prompt, IgnitionLookAndFeel.Colors.Base700);
    }

    public void setInfoText(String info) {
        show(info, IgnitionLookAndFeel.Colors.Base900);
    }

    public void setWarnText(String warn) {
        show(warn, IgnitionLookAndFeel.Colors.IndicatorError);
    }

    public void clearAlert() {
        show(null, null);
    }

    private void show(String text, Color color) {
        this.text = text;
        this.color = color;
        component.repaint();
    }

    public void paintTextOverlay(Graphics g) {
        if (text == null || text.isEmpty()) {
            return;
        }
        Rectangle visible = component.getVisibleRect();
        var metrics = g.getFontMetrics(component.getFont());
        int x = visible.x + Math.max(4, (visible.width - metrics.stringWidth(text)) / 2);
        int y = visible.y + Math.max(metrics.getAscent() + 4, visible.height / 2);
        g.setColor(color);
        g.setFont(component.getFont());
        g.drawString(text, x, y);
    }
}
