// Stand-in for the host platform's InfoBoxPainter: when the caret is in a run of text whose
// attributes map InfoBoxPainter.class to a message, draws the message in a box under that line.
package com.garvozo.ignition.designer.gui.attributetextpane.painters;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.designer.gui.attributetextpane.AttributeTextPane;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.text.BadLocationException;

public class InfoBoxPainter implements AttributeTextPane.Painter {

    public InfoBoxPainter(AttributeTextPane pane) {
        // the box follows the caret
        pane.addCaretListener(e -> pane.repaint());
    }

    @Override
    public void paint(Graphics g, AttributeTextPane pane) {
        int caret = pane.getCaretPosition();
        pane.forEachRun(InfoBoxPainter.class, (start, end, value) -> {
            if (caret < start || caret > end || value == null) {
                return;
            }
            try {
                var view = pane.modelToView2D(start);
                if (view == null) {
                    return;
                }
                Rectangle line = view.getBounds();
                String message = value.toString();
                var metrics = g.getFontMetrics();
                int width = metrics.stringWidth(message) + 8;
                int height = metrics.getHeight() + 4;
                int y = line.y + line.height + 2;
                g.setColor(IgnitionLookAndFeel.Colors.Base100);
                g.fillRect(line.x, y, width, height);
                g.setColor(IgnitionLookAndFeel.Colors.Border);
                g.drawRect(line.x, y, width, height);
                g.setColor(IgnitionLookAndFeel.Colors.Base900);
                g.drawString(message, line.x + 4, y + 2 + metrics.getAscent());
            } catch (BadLocationException e) {
                // the run moved while painting; the next paint draws it
            }
        });
    }
}
