/*
 * Swing form for a gateway event handler, with two columns. It holds project and path combo boxes,
 * a payload expression field and a remote server text field. Each control is bound both ways to a
 * view model that the editor owns, so edits go into the view model's setters and published values
 * flow back into the controls. Loading and producing config are both delegated to that view model.
 */
package com.garvozo.eventstream.designer.handlers.gatewayevent;

import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.HandlerEditor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueComboBox;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextField;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;
import com.garvozo.ignition.designer.util.UIUtils;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class GatewayEventHandlerEditor
    extends HandlerEditor
    implements View<GatewayEventHandlerEditorViewModel> {

  private final ExpressionValueComboBox<String> project;
  private final ExpressionValueComboBox<String> path;
  private final ExpressionValueTextField payload;
  /**
   * The only control that does not need the context's function factory, so it can be created at
   * the field.
   */
  private final JTextField remoteServerId = new JTextField();

  /**
   * Created with the editor and bound once in the constructor; initialize later fills it from
   * config.
   */
  private final GatewayEventHandlerEditorViewModel viewModel = new GatewayEventHandlerEditorViewModel();

  /**
   * The expression controls need context.functionFactory(), so they are built here before layout
   * and binding.
   */
  public GatewayEventHandlerEditor(EventStreamContext context) {

    project = new ExpressionValueComboBox<>(context.functionFactory());
    path = new ExpressionValueComboBox<>(context.functionFactory());
    payload = new ExpressionValueTextField(context.functionFactory());

    initializeUI();
    bindUI(viewModel);
  }

  private void initializeUI() {

    // Two growing columns in shared size group "a", so they stay equal width. A label that ends a
    // row uses "wrap 4" for a smaller gap before its controls row.
    setLayout(new MigLayout(
        "ins 0, gapx 16, gapy 8, fillx, wrap 2",
        "[sg a, grow][sg a, grow]", ""
    ));
    add(new JLabel(BundleUtil.i18n("EventStream.Handlers.GatewayEvent.Project")));
    add(new JLabel(BundleUtil.i18n("EventStream.Handlers.GatewayEvent.Path")), "wrap 4");

    add(project, "grow");
    add(path, "grow");

    add(new JLabel(BundleUtil.i18n("EventStream.Handlers.GatewayEvent.Payload")));
    add(new JLabel(BundleUtil.i18n("EventStream.Handlers.GatewayEvent.RemoteGatewayName")), "wrap 4");

    add(payload, "grow");
    add(remoteServerId, "grow");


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
  public void bindUI(GatewayEventHandlerEditorViewModel vm) {

    // Every binding below is registered in the BinderContext attached to this component, which
    // dispose clears.
    final BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);

    SwingBinders.bind(project, vm.projects(), context);
    // The selection binding reads selectedProject and writes back through setProject, which may
    // reload the path list.
    SwingBinders.bindSelection(project, vm.selectedProject(), vm::setProject, context);

    SwingBinders.bind(path, vm.paths(), context);
    SwingBinders.bindSelection(path, vm.selectedPath(), vm::setPath, context);

    SwingBinders.bind(payload, vm.payload(), vm::setPayload, context);

    SwingBinders.bind(remoteServerId, vm.remoteServerId(), vm::setRemoteServerId, context);
  }

  @Override
  public void dispose() {
    // Releases the bindings kept in the BinderContext that bindUI attached.
    BinderContext.disposeAndClean(this);
  }
}
