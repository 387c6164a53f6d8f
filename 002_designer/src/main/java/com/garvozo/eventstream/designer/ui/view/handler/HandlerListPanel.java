/*
 * Shows the handler list with a column of add, remove and reorder buttons beside it, and binds
 * both to a HandlerSectionPanelViewModel. The list's contents and selection follow the view model.
 * The button panel is bound to the same view model and is disposed with this panel's binder
 * context.
 */
package com.garvozo.eventstream.designer.ui.view.handler;

import com.garvozo.eventstream.designer.ui.viewmodel.handler.HandlerEditorInfo;
import com.garvozo.eventstream.designer.ui.viewmodel.handler.HandlerSectionPanelViewModel;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class HandlerListPanel extends JPanel implements View<HandlerSectionPanelViewModel> {

    private final HandlerOperationPanel operationPanel = new HandlerOperationPanel();
    private final JList<HandlerEditorInfo> handlerList = createHandlerList();

    public HandlerListPanel() {
        initializeUI();
    }

    private void initializeUI() {
        // Two columns: the scrolled list grows to take the width, and the operation panel sits in
        // a 20 pixel column on its right.
        setLayout(new MigLayout("ins 0, gap 0, wrap", "[grow][20]", "[grow]"));

        add(new JScrollPane(handlerList), "grow");
        add(operationPanel, "grow");

        setPreferredSize(new Dimension(300, 300));
    }

    private JList<HandlerEditorInfo> createHandlerList() {
        JList<HandlerEditorInfo> list = new JList<>();
        list.setOpaque(true);
        list.setBackground(Color.WHITE);
        list.setCellRenderer(new HandlerListCellRenderer());
        return list;
    }

    @Override
    public void bindUI(HandlerSectionPanelViewModel vm) {
        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);
        SwingBinders.bind(handlerList, vm.handlers(), context);
        SwingBinders.bindSelection(handlerList, vm.selectedHandler(), vm::setSelectedHandler, context);

        // The renderer reads each item's enabled flag at paint time, so a change to a handler's
        // enabled state only shows in the list once the list is repainted.
        vm.handlerEnabled().subscribe(
            PropertySubscriber.create(context, isEnabled -> handlerList.repaint())
        );

        operationPanel.bindUI(vm);
        // Added as a disposable so that disposing this panel also disposes the operation panel's
        // bindings.
        context.addDisposable(operationPanel);
    }

    public void dispose() {
        BinderContext.disposeAndClean(this);
    }
}
