/*
 * Supplies the add, remove, move up and move down buttons for the handler list and wires them to a
 * HandlerSectionPanelViewModel. The add button, hooked up in the constructor, toggles a popup menu
 * with one entry per available handler type. The menu is only built in bindUI, so pressing add
 * before then shows nothing. Remove asks for confirmation before removing the selection. The
 * reorder actions and the enabled state of the remove and move buttons are bound to the view
 * model's binding sources.
 */
package com.garvozo.eventstream.designer.ui.view.handler;

import static com.garvozo.ignition.designer.ext.StringsKt.i18n;

import com.garvozo.eventstream.designer.api.EventStreamDesignDelegateInfo;
import com.garvozo.eventstream.designer.api.handler.HandlerDesignDelegateInfo;
import com.garvozo.eventstream.designer.ui.viewmodel.handler.HandlerSectionPanelViewModel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.designer.gui.OperationPanel;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;
import com.garvozo.ignition.designer.mvvm.binders.swing.util.AddRemoveItemSupport;
import com.garvozo.ignition.designer.mvvm.binders.swing.util.ReorderItemSupport;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

class HandlerOperationPanel extends OperationPanel implements View<HandlerSectionPanelViewModel> {

    /**
     * Null until bindUI runs; showPopup and hidePopup both check for that.
     */
    private JPopupMenu popupMenu;

    public HandlerOperationPanel() {
        super(
            List.of(
                ButtonType.ADD,
                ButtonType.REMOVE,
                ButtonType.SEPARATOR,
                ButtonType.MOVE_UP,
                ButtonType.MOVE_DOWN
            )
        );

        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);
        getButton(ButtonType.ADD).ifPresent(
            button -> Listen.toAction(button, () -> {
                // A second press while the menu is open closes it instead of opening it again.
                if (popupMenu != null && popupMenu.isVisible()) {
                    hidePopup();
                } else {
                    showPopup(button);
                }

                context.addComponent(button);
            })
        );
    }

    @Override
    public void bindUI(HandlerSectionPanelViewModel vm) {
        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);

        AddRemoveItemSupport.BindingSource addRemoveSource = vm.getAddRemoveBindingSource();
        ReorderItemSupport.BindingSource reorderSource = vm.getReorderBindingSource();

        getButton(ButtonType.REMOVE).ifPresent(
            button -> {
                Listen.toAction(
                    button,
                    () -> {
                        // Removal only happens on an explicit Yes; choosing No or closing the
                        // dialog leaves the handler list unchanged.
                        int dialogResult = JOptionPane.showConfirmDialog(
                            this,
                            i18n("EventStreamWorkspace.HandlerSectionPanel.HandlerListPanel.DeleteDialog.Message"),
                            i18n("EventStreamWorkspace.HandlerSectionPanel.HandlerListPanel.DeleteDialog.Title"),
                            JOptionPane.YES_NO_OPTION
                        );

                        if (dialogResult == JOptionPane.YES_OPTION) {
                            addRemoveSource.onRemoveSelected().run();
                        }
                    }
                );

                // The remove button can only be clicked while the view model reports that
                // something can be removed.
                SwingBinders.bindEnabled(button, addRemoveSource.removeEnabled(), context);
            }
        );

        getButton(ButtonType.MOVE_UP).ifPresent(
            moveUpButton -> {
                SwingBinders.bind(moveUpButton, reorderSource.moveSelectionUp(), context);
                SwingBinders.bindEnabled(moveUpButton, reorderSource.upEnabled(), context);
            }
        );

        getButton(ButtonType.MOVE_DOWN).ifPresent(
            moveDownButton -> {
                SwingBinders.bind(moveDownButton, reorderSource.moveSelectionDown(), context);
                SwingBinders.bindEnabled(moveDownButton, reorderSource.downEnabled(), context);
            }
        );

        // The menu is built from the options' last emitted value at bind time, so it lists the
        // handler types that were available when bindUI ran.
        popupMenu = createPopup(vm.handlerOptions().lastEmission(), vm);
    }

    private void showPopup(OperationPanelButton addButton) {
        if (popupMenu != null) {
            popupMenu.show(addButton, addButton.getX(), addButton.getY() + addButton.getHeight());
        }
    }

    private void hidePopup() {
        if (popupMenu != null) {
            popupMenu.setVisible(false);
        }
    }

    /**
     * Entries are sorted by name, so types named Log and Database appear as Database then Log.
     * Choosing an entry calls addNewHandler with that type.
     */
    private JPopupMenu createPopup(Collection<HandlerDesignDelegateInfo> delegates, HandlerSectionPanelViewModel vm) {
        JPopupMenu menu = new JPopupMenu();
        delegates.stream()
            .sorted(Comparator.comparing(EventStreamDesignDelegateInfo::getName))
            .forEach(
                del -> {
                    JMenuItem menuItem = new JMenuItem(del.getName());
                    Listen.toAction(menuItem, () -> vm.addNewHandler(del));

                    menu.add(menuItem);
                }
            );

        return menu;
    }

    /**
     * Disposes every binding registered in this panel's context, including the remove and reorder
     * bindings from bindUI.
     */
    public void dispose() {
        BinderContext.disposeAndClean(this);
    }
}
