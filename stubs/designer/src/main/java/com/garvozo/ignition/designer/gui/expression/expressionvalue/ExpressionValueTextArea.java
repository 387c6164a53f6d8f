// Stand-in for the host platform's ExpressionValueTextArea: the multi-line ExpressionValue editor.
package com.garvozo.ignition.designer.gui.expression.expressionvalue;

import com.garvozo.ignition.common.expressions.FunctionFactory;

import javax.swing.JTextArea;

public class ExpressionValueTextArea extends ExpressionValueTextField {

    public ExpressionValueTextArea(FunctionFactory functionFactory) {
        super(new JTextArea(3, 20), true);
    }
}
