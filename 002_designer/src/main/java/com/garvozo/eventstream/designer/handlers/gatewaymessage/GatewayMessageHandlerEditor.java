/*
 * Swing editor panel for a gateway message handler, split into a view and a view model. The
 * constructor builds a project combo box, message handler and payload expression fields, and a
 * key/value property table. It lays them out and binds each one to the view model, so widget edits
 * go through the view model's setters and published values come back to the widgets. Callers then
 * load saved JSON with initialize, read it back with getConfig, and call dispose to release the
 * bindings.
 */
package com.garvozo.eventstream.designer.handlers.gatewaymessage;

import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.HandlerEditor;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueComboBox;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextField;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;
import com.garvozo.ignition.designer.mvvm.gui.TablePanel;
import com.garvozo.ignition.designer.util.UIUtils;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class GatewayMessageHandlerEditor extends HandlerEditor
    implements View<GatewayMessageHandlerEditorViewModel> {

    private final ExpressionValueComboBox<String> project;
    private final ExpressionValueTextField messageHandler;
    private final ExpressionValueTextField payload;
    private final TablePanel<GatewayMessagePropertyItem> propertyTable;

    private final GatewayMessageHandlerEditorViewModel viewModel;


    /**
     * Bindings are made here, before initialize is called, so the values initialize later
     * publishes reach the widgets through them.
     */
    public GatewayMessageHandlerEditor(EventStreamContext context) {
        viewModel = new GatewayMessageHandlerEditorViewModel();

        FunctionFactory functionFactory = context.functionFactory();
        project = new ExpressionValueComboBox<>(functionFactory);
        messageHandler = new ExpressionValueTextField(functionFactory);
        payload = new ExpressionValueTextField(functionFactory);
        propertyTable = new TablePanel<>(new GatewayMessagePropertyTable(functionFactory));

        initializeUI();
        bindUI(viewModel);
    }

    private void initializeUI() {

        // Both columns are in size group a, so they share one width; wrap 2 starts a new row after
        // every second component.
        setLayout(new MigLayout("ins 0, gapx 16, gapy 8, fillx, wrap 2",
            "[sg a, grow][sg a, grow]",
            ""));

        add(new JLabel("Project"));
        // wrap 4 ends the label row with a 4-pixel gap, keeping labels close to their fields.
        add(new JLabel("Message Handler"), "wrap 4");
        add(project, "grow");
        add(messageHandler, "grow");

        add(new JLabel("Payload"), "span 2, wrap 4");
        add(payload, "span 2, grow");

        add(new JLabel("Properties"), "wrap 4");
        // Height is minimum 44, preferred 124 and maximum 124.
        add(propertyTable, "height 44:124:124, span 2, grow");

        UIUtils.adjustSizeForAllComponents(this);
    }

    @Override
    public void initialize(EventStreamContext context, JsonObject json) {
        viewModel.initialize(context, json);
    }

    @Override
    public JsonObject getConfig() {
        return viewModel.getConfig();
    }

    @Override
    public void bindUI(GatewayMessageHandlerEditorViewModel vm) {
        // A single binder context is stored on this panel and shared by every binding below;
        // dispose clears it.
        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);
        SwingBinders.bind(project, vm.projects(), context);
        SwingBinders.bindSelection(project, vm.selectedProject(), vm::setProject, context);
        SwingBinders.bind(messageHandler, vm.messageHandler(), vm::setMessageHandler, context);
        SwingBinders.bind(payload, vm.payload(), vm::setPayload, context);

        SwingBinders.bind(propertyTable.getTable(), vm.properties(), context);
        SwingBinders.bindSelection(propertyTable.getTable(), vm.selectedProperty(),
            vm::setProperty, context);
        // The add/remove and reorder controls act on the same property list and selection that the
        // table is bound to.
        propertyTable.bindUI(vm.propertiesAddRemoveBindingSource(), vm.propertiesReorderBindingSource());
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Forwarding lets the view model reinitialize its list-editing support when the panel is
        // re-enabled.
        viewModel.onEnabled(enabled);
    }

    @Override
    public void dispose() {
        BinderContext.disposeAndClean(this);
    }
}
