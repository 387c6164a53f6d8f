// Stand-in for the host platform's ExpressionValueComboBox: edits an ExpressionValue by picking
// one of the offered items or typing a text, or, with the "fx" toggle pressed, an expression.
// The stand-in offers no completion of expression functions, so the function factory is not read.
package com.garvozo.ignition.designer.gui.expression.expressionvalue;

import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.expressions.FunctionFactory;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

public class ExpressionValueComboBox<T> extends JPanel {

    private final JComboBox<Object> comboBox = new JComboBox<>();
    private final JToggleButton expressionToggle = new JToggleButton("fx");

    public ExpressionValueComboBox(FunctionFactory functionFactory) {
        super(new BorderLayout(4, 0));
        comboBox.setEditable(true);
        expressionToggle.setToolTipText("Expression");
        expressionToggle.setMargin(new Insets(0, 2, 0, 2));
        add(comboBox, BorderLayout.CENTER);
        add(expressionToggle, BorderLayout.EAST);
        comboBox.addActionListener(e -> fireChange());
        expressionToggle.addActionListener(e -> fireChange());
    }

    /**
     * Replaces the offered items; the current text stays.
     */
    public void setItems(List<? extends T> items) {
        ExpressionValue value = getExpressionValue();
        var model = new DefaultComboBoxModel<Object>();
        if (items != null) {
            items.forEach(model::addElement);
        }
        comboBox.setModel(model);
        setExpressionValue(value);
    }

    public ExpressionValue getExpressionValue() {
        String text = ((JTextComponent) comboBox.getEditor().getEditorComponent()).getText();
        return new ExpressionValue(text,
            expressionToggle.isSelected() ? ExpressionValue.Type.EXPRESSION : ExpressionValue.Type.STATIC);
    }

    /**
     * Null shows an empty static value.
     */
    public void setExpressionValue(ExpressionValue value) {
        expressionToggle.setSelected(value != null && value.type() == ExpressionValue.Type.EXPRESSION);
        comboBox.setSelectedItem(value == null || value.data() == null ? "" : value.data());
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
        comboBox.setEnabled(enabled);
        expressionToggle.setEnabled(enabled);
    }
}
