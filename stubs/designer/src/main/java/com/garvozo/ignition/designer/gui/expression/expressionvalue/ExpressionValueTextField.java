// Stand-in for the host platform's ExpressionValueTextField: edits an ExpressionValue, a static
// text or, with the "fx" toggle pressed, an expression. The stand-in offers no completion of
// expression functions, so the function factory is not read.
package com.garvozo.ignition.designer.gui.expression.expressionvalue;

import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.expressions.FunctionFactory;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class ExpressionValueTextField extends JPanel {

    private final JToggleButton expressionToggle = new JToggleButton("fx");
    private final JTextComponent textComponent;

    public ExpressionValueTextField(FunctionFactory functionFactory) {
        this(new JTextField(), false);
    }

    /**
     * @param scroll whether the text component sits in a scroll pane
     */
    protected ExpressionValueTextField(JTextComponent textComponent, boolean scroll) {
        super(new BorderLayout(4, 0));
        this.textComponent = textComponent;
        expressionToggle.setToolTipText("Expression");
        expressionToggle.setMargin(new Insets(0, 2, 0, 2));
        add(scroll ? new JScrollPane(textComponent) : textComponent, BorderLayout.CENTER);
        add(expressionToggle, BorderLayout.EAST);
        textComponent.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                fireChange();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                fireChange();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // attribute changes are not edits
            }
        });
        expressionToggle.addActionListener(e -> fireChange());
    }

    public ExpressionValue getExpressionValue() {
        return new ExpressionValue(textComponent.getText(),
            expressionToggle.isSelected() ? ExpressionValue.Type.EXPRESSION : ExpressionValue.Type.STATIC);
    }

    /**
     * Null shows an empty static value.
     */
    public void setExpressionValue(ExpressionValue value) {
        expressionToggle.setSelected(value != null && value.type() == ExpressionValue.Type.EXPRESSION);
        textComponent.setText(value == null || value.data() == null ? "" : value.data());
    }

    public void addChangeListener(ChangeListener listener) {
        listenerList.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }

    private void fireChange() {
        var event = new ChangeEvent(this);
        for (ChangeListener listener : listenerList.getListeners(ChangeListener.class)) {
            listener.stateChanged(event);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textComponent.setEnabled(enabled);
        expressionToggle.setEnabled(enabled);
    }
}
