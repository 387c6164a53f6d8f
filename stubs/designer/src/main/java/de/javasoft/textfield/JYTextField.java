// Stand-in for the commercial look-and-feel's JYTextField: a JTextField that shows a prompt while
// it is empty.
package de.javasoft.textfield;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;

public class JYTextField extends JTextField {

    private String promptText;

    public void setPromptText(String promptText) {
        this.promptText = promptText;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (promptText != null && getText().isEmpty()) {
            Insets insets = getInsets();
            g.setColor(new Color(getForeground().getRGB() & 0x00FFFFFF | 0x80000000, true));
            g.setFont(getFont());
            g.drawString(promptText, insets.left, insets.top + g.getFontMetrics().getAscent());
        }
    }
}
