// Stand-in for the host platform's AttributeTextPane: a text pane that hands its painting to
// painters, which draw marks (underlines, info boxes) from the text's character attributes.
package com.garvozo.ignition.designer.gui.attributetextpane;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

public class AttributeTextPane extends JTextPane {

    /**
     * Draws over the pane from the character attributes of its text.
     */
    public interface Painter {
        void paint(Graphics g, AttributeTextPane pane);
    }

    private final List<Painter> painters = new ArrayList<>();

    public void addPainter(Painter painter) {
        painters.add(painter);
        repaint();
    }

    /**
     * Calls the action for each run of characters whose attributes hold the key.
     */
    public void forEachRun(Object key, RunAction action) {
        StyledDocument document = getStyledDocument();
        int offset = 0;
        while (offset < document.getLength()) {
            Element run = document.getCharacterElement(offset);
            AttributeSet attributes = run.getAttributes();
            Object value = attributes.getAttribute(key);
            if (value != null) {
                action.run(run.getStartOffset(), Math.min(run.getEndOffset(), document.getLength()), value);
            }
            offset = Math.max(run.getEndOffset(), offset + 1);
        }
    }

    @FunctionalInterface
    public interface RunAction {
        void run(int start, int end, Object value);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        painters.forEach(painter -> painter.paint(g, this));
    }
}
