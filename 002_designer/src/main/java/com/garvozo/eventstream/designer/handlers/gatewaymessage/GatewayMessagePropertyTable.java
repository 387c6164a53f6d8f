/*
 * Property table that uses the property table model, allows single-row selection only, and shows
 * the value column through an expression field renderer and editor.
 */
package com.garvozo.eventstream.designer.handlers.gatewaymessage;

import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.designer.gui.TableUtilities;
import com.garvozo.ignition.designer.gui.expressionfield.renderer.ExpressionFieldCellEditor;
import com.garvozo.ignition.designer.gui.expressionfield.renderer.ExpressionFieldCellRenderer;
import com.garvozo.ignition.designer.mvvm.binders.swing.BindableTable;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

class GatewayMessagePropertyTable extends BindableTable<GatewayMessagePropertyItem> {

    public GatewayMessagePropertyTable(FunctionFactory functionFactory) {
        super(new GatewayMessagePropertyTableModel());
        initializeUI();
        initializeExpressionColumn(functionFactory);
    }

    private void initializeUI() {
        TableUtilities.installPlainFontTableHeader(this);

        setColumnSelectionAllowed(false);
        // Columns stay in model order, so the view column fetched by VALUE_COLUMN below is really
        // the value column.
        getTableHeader().setReorderingAllowed(false);
        // Single selection matches the one selected property that the view model tracks.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        setRowHeight(26);
    }

    private void initializeExpressionColumn(FunctionFactory functionFactory) {
        // The value column is rendered and edited as an expression field, and the model's
        // setValueAt casts that column's values to ExpressionValue.
        TableColumn column = getColumnModel().getColumn(GatewayMessagePropertyTableModel.VALUE_COLUMN);
        column.setCellRenderer(new ExpressionFieldCellRenderer(functionFactory));
        column.setCellEditor(new ExpressionFieldCellEditor(functionFactory));
    }
}
