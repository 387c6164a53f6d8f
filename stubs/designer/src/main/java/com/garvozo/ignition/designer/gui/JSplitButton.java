// Stand-in for the host platform's JSplitButton: a button whose right-hand arrow opens a popup
// menu; a click anywhere else performs the button's action.
package com.garvozo.ignition.designer.gui;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

public class JSplitButton extends JButton {

    private static final int ARROW_WIDTH = 20;

    private JPopupMenu popupMenu;
    private boolean pressedOnArrow;

    public JSplitButton() {
        setHorizontalAlignment(SwingConstants.LEFT);
    }

    public void setPopupMenu(JPopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            pressedOnArrow = e.getX() >= getWidth() - ARROW_WIDTH;
        }
        super.processMouseEvent(e);
    }

    @Override
    protected void fireActionPerformed(ActionEvent event) {
        if (pressedOnArrow) {
            pressedOnArrow = false;
            if (popupMenu != null) {
                popupMenu.show(this, 0, getHeight());
            }
        } else {
            super.fireActionPerformed(event);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int x = getWidth() - ARROW_WIDTH;
        g.setColor(getForeground());
        g.drawLine(x, 4, x, getHeight() - 5);
        new BasicArrowButton(SwingConstants.SOUTH).paintTriangle(g, x + ARROW_WIDTH / 2 - 3, getHeight() / 2 - 3, 6, SwingConstants.SOUTH, isEnabled());
    }
}
