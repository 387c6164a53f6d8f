// Stand-in for the host platform's ExpressionFieldCellEditor: edits an ExpressionValue table cell
// in an ExpressionValueTextField.
package com.garvozo.ignition.designer.gui.expressionfield.renderer;

import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextField;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ExpressionFieldCellEditor extends AbstractCellEditor implements TableCellEditor {

    private final ExpressionValueTextField field;

    public ExpressionFieldCellEditor(FunctionFactory functionFactory) {
        field = new ExpressionValueTextField(functionFactory);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        field.setExpressionValue(value instanceof ExpressionValue expression ? expression : null);
        return field;
    }

    @Override
    public ExpressionValue getCellEditorValue() {
        return field.getExpressionValue();
    }
}
