// Stand-in for the host platform's TablePanel: a bindable table in a scroll pane with add, remove
// and move buttons beside it.
package com.garvozo.ignition.designer.mvvm.gui;

import com.garvozo.ignition.designer.gui.OperationPanel;
import com.garvozo.ignition.designer.mvvm.binders.swing.BindableTable;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;
import com.garvozo.ignition.designer.mvvm.binders.swing.util.AddRemoveItemSupport;
import com.garvozo.ignition.designer.mvvm.binders.swing.util.ReorderItemSupport;

import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class TablePanel<T> extends JPanel {

    private final BindableTable<T> table;
    private final OperationPanel operationPanel = new OperationPanel(List.of(
        OperationPanel.ButtonType.ADD,
        OperationPanel.ButtonType.REMOVE,
        OperationPanel.ButtonType.SEPARATOR,
        OperationPanel.ButtonType.MOVE_UP,
        OperationPanel.ButtonType.MOVE_DOWN));

    public TablePanel(BindableTable<T> table) {
        this.table = table;
        setLayout(new MigLayout("ins 0, gap 0, fill", "[grow, fill][20]", "[grow, fill]"));
        add(new JScrollPane(table));
        add(operationPanel, "growy");
    }

    public BindableTable<T> getTable() {
        return table;
    }

    public void bindUI(AddRemoveItemSupport.BindingSource addRemove, ReorderItemSupport.BindingSource reorder) {
        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);
        operationPanel.getButton(OperationPanel.ButtonType.ADD).ifPresent(button -> {
            if (addRemove.onAdd() == null) {
                button.setEnabled(false);
            } else {
                SwingBinders.bind(button, addRemove.onAdd(), context);
            }
        });
        operationPanel.getButton(OperationPanel.ButtonType.REMOVE).ifPresent(button -> {
            SwingBinders.bind(button, addRemove.onRemoveSelected(), context);
            SwingBinders.bindEnabled(button, addRemove.removeEnabled(), context);
        });
        operationPanel.getButton(OperationPanel.ButtonType.MOVE_UP).ifPresent(button -> {
            SwingBinders.bind(button, reorder.moveSelectionUp(), context);
            SwingBinders.bindEnabled(button, reorder.upEnabled(), context);
        });
        operationPanel.getButton(OperationPanel.ButtonType.MOVE_DOWN).ifPresent(button -> {
            SwingBinders.bind(button, reorder.moveSelectionDown(), context);
            SwingBinders.bindEnabled(button, reorder.downEnabled(), context);
        });
    }
}
