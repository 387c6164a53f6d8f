// Stand-in for the host platform's LineAttributeApplier: gives text that the user types the given
// character attributes, so new input carries the same marks as the rest of its line until it is
// checked.
package com.garvozo.ignition.designer.gui.attributetextpane;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

public final class LineAttributeApplier {

    private LineAttributeApplier() {
    }

    public static void install(AttributeTextPane pane, AttributeSet attributes) {
        pane.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                int offset = e.getOffset();
                int length = e.getLength();
                // attributes cannot change inside a document notification
                SwingUtilities.invokeLater(() -> {
                    StyledDocument document = pane.getStyledDocument();
                    Element root = document.getDefaultRootElement();
                    int end = Math.min(offset + length, document.getLength());
                    for (int line = root.getElementIndex(offset); line <= root.getElementIndex(end); line++) {
                        Element element = root.getElement(line);
                        int lineEnd = Math.min(element.getEndOffset(), document.getLength());
                        document.setCharacterAttributes(element.getStartOffset(), lineEnd - element.getStartOffset(), attributes, false);
                    }
                });
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                // nothing is left to mark
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // attribute changes come from here or from a binder
            }
        });
    }
}
