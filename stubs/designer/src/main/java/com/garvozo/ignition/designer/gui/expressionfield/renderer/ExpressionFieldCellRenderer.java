// Stand-in for the host platform's ExpressionFieldCellRenderer: shows an ExpressionValue in a table
// cell, an expression marked "fx". The function factory is not read by the stand-in.
package com.garvozo.ignition.designer.gui.expressionfield.renderer;

import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.expressions.FunctionFactory;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ExpressionFieldCellRenderer extends DefaultTableCellRenderer {

    public ExpressionFieldCellRenderer(FunctionFactory functionFactory) {
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Object shown = value;
        if (value instanceof ExpressionValue expression) {
            shown = expression.type() == ExpressionValue.Type.EXPRESSION ? "fx " + expression.data() : expression.data();
        }
        return super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
    }
}
