// Stand-in for the host platform's ExpressionTableOperationPanel: add and remove buttons for the
// rows of an ExpressionTable.
package com.garvozo.ignition.designer.gui.expression;

import com.garvozo.ignition.designer.gui.OperationPanel;

import java.util.List;

public class ExpressionTableOperationPanel extends OperationPanel {

    public ExpressionTableOperationPanel(ExpressionTable<?> table) {
        super(List.of(ButtonType.ADD, ButtonType.REMOVE));
        getButton(ButtonType.ADD).ifPresent(button -> button.addActionListener(e -> table.addRow()));
        getButton(ButtonType.REMOVE).ifPresent(button -> button.addActionListener(e -> table.removeSelectedRow()));
    }
}
