// Stand-in for the host platform's WavyUnderlinePainter: draws a wavy line under each run of text
// whose attributes map WavyUnderlinePainter.class to a Color.
package com.garvozo.ignition.designer.gui.attributetextpane.painters;

import com.garvozo.ignition.designer.gui.attributetextpane.AttributeTextPane;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.text.BadLocationException;

public class WavyUnderlinePainter implements AttributeTextPane.Painter {

    @Override
    public void paint(Graphics g, AttributeTextPane pane) {
        pane.forEachRun(WavyUnderlinePainter.class, (start, end, value) -> {
            if (!(value instanceof Color color) || end <= start) {
                return;
            }
            try {
                Rectangle2D from = pane.modelToView2D(start);
                Rectangle2D to = pane.modelToView2D(end);
                if (from == null || to == null) {
                    return;
                }
                g.setColor(color);
                Rectangle first = from.getBounds();
                if (first.y == to.getBounds().y) {
                    drawWave(g, first.x, to.getBounds().x, first.y + first.height - 2);
                } else {
                    drawWave(g, first.x, pane.getWidth(), first.y + first.height - 2);
                }
            } catch (BadLocationException e) {
                // the run moved while painting; the next paint draws it
            }
        });
    }

    private static void drawWave(Graphics g, int x1, int x2, int y) {
        for (int x = x1; x < x2; x += 4) {
            g.drawLine(x, y, x + 2, y + 2);
            g.drawLine(x + 2, y + 2, x + 4, y);
        }
    }
}
