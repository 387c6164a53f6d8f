/*
 * Shows the editor for the selected handler, with an enabled checkbox above it and failure
 * handling settings below. Editors come from each handler's delegate on first selection and are
 * cached per HandlerEditorInfo, so switching back to a handler reuses its editor and any unsaved
 * state. When the view model's initialization count changes, the cache is disposed and emptied,
 * and the next selection creates fresh editors. On creation each editor is wired back to its
 * HandlerEditorInfo through a config function and an enabled consumer.
 */
package com.garvozo.eventstream.designer.ui.view.handler;

import com.garvozo.eventstream.designer.api.handler.HandlerEditor;
import com.garvozo.eventstream.designer.ui.view.FailureHandlingPanel;
import com.garvozo.eventstream.designer.ui.viewmodel.handler.HandlerEditorInfo;
import com.garvozo.eventstream.designer.ui.viewmodel.handler.HandlerSectionPanelViewModel;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.gui.border.DividerBorder;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.function.Function;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

class HandlerSectionContentPanel extends JPanel implements View<HandlerSectionPanelViewModel> {

    /**
     * Keyed by HandlerEditorInfo, so lookup depends on its equals and hashCode. Entries are
     * disposed and dropped when the initialization count changes.
     */
    private final HashMap<HandlerEditorInfo, HandlerEditor> editors = new HashMap<>();

    /**
     * Not final because dispose clears it.
     */
    private FailureHandlingPanel failureHandlingPanel = createFailureHandlingPanel();

    private final JCheckBox enabledCheckBox = new JCheckBox("Enabled Handler");
    private final HolderPanel<HandlerEditor> holderPanel = new HolderPanel<>();

    public HandlerSectionContentPanel() {
        initializeUI();
    }

    private void initializeUI() {
        setBorder(new EmptyBorder(16, 16, 16, 16));
        setLayout(new BorderLayout());

        JPanel panel = new JPanel(new MigLayout("ins 0 0 8 0, gapy 16, fill", "[sg a][sg a]", ""));

        panel.add(enabledCheckBox, "width 0:null:null");

        add(panel, BorderLayout.NORTH);
        add(holderPanel, BorderLayout.CENTER);
        add(failureHandlingPanel, BorderLayout.SOUTH);
    }

    private FailureHandlingPanel createFailureHandlingPanel() {
        FailureHandlingPanel panel = new FailureHandlingPanel();
        panel.setBorder(DividerBorder.fromString("top 16 16"));
        return panel;
    }

    @Override
    public void bindUI(HandlerSectionPanelViewModel vm) {
        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);
        SwingBinders.bind(enabledCheckBox, vm.handlerEnabled(), vm::setHandlerEnabled, context);

        // Failure handling settings can only be edited while the handler itself is enabled.
        SwingBinders.bindEnabled(failureHandlingPanel, vm.handlerEnabled(), context);
        // dispose and clear the cached editors when initialization count changes. Subscribed before
        // the selection, so its first emission does not drop the editor that the selection shows.
        vm.initializationCount().subscribe(PropertySubscriber.create(context, count -> {
            disposeEditors();
            editors.clear();
        }));
        // Each selection change maps the HandlerEditorInfo to an editor through getEditor and
        // shows that editor in the holder panel.
        SwingBinders.bindSelection(holderPanel, vm.selectedHandler(), this::getEditor, context);
        context.addDisposable(failureHandlingPanel);
        // It was registered with the context just before, so the context disposes it together with
        // this panel.
        failureHandlingPanel.bindUI(vm.getFailureHandlerViewModel());
    }

    private HandlerEditor getEditor(HandlerEditorInfo editorInfo) {
        // No selection yields no editor, and null is never used as a cache key.
        if (editorInfo == null) {
            return null;
        }
        return editors.computeIfAbsent(
            editorInfo,
            info -> {
                HandlerEditor editor = info.delegate().getEditor(info.eventStreamContext());
                // When the delegate supplies no editor, an ErrorHandlerEditor carrying the initial
                // config is cached in its place. It receives no config function and no enabled
                // consumer.
                if (editor == null) {
                    var err = "No editor supplied for: %s".formatted(info.getName());
                    return new ErrorHandlerEditor(err, info.initialConfig().config());
                }
                editor.initialize(info.eventStreamContext(), info.initialConfig().config());
                // Lets the view model read the current config. Passing true first calls onSave on
                // the editor, so pending edits are committed before getConfig runs.
                Function<Boolean, JsonObject> configFunction = (stopEditing) -> {
                        if (stopEditing) {
                            stopCellEditing(editor);
                        }
                        return editor.getConfig();
                    };
                info.setConfigFunction(configFunction);
                info.setEnabledConsumer(editor::setEnabled);
                return editor;
            }
        );
    }

    private void stopCellEditing(HandlerEditor editor) {
        if (editor != null) {
            editor.onSave();
        }
    }

    public void dispose() {
        BinderContext.disposeAndClean(this);
        // Cached editors are not registered in the binder context, so they are disposed separately
        // here.
        disposeEditors();
        failureHandlingPanel = null;
    }

    private void disposeEditors() {
        for (HandlerEditor editor : editors.values()) {
            editor.dispose();
        }
    }
}
