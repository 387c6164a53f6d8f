/*
 * Holds the editable state of the error-handling section, an enabled flag and a user script, in
 * PropertyPublisher fields that views bind to through read-only accessors. initialize loads them
 * from a stored config, and getConfig rebuilds an OnErrorConfig from their latest emissions.
 * setUserCode compiles the script on each distinct edit and publishes the outcome as a
 * ResultDisplayBar state plus message. Enabled changes are mirrored into the base class's flow
 * cell data so the flow diagram matches the panel.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.error;

import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.OnErrorConfig;
import com.garvozo.eventstream.designer.ui.viewmodel.ConfigViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.EnabledBindable;
import com.garvozo.eventstream.designer.ui.viewmodel.SectionPanelViewModel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.designer.gui.ResultDisplayBar;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;

public class ErrorSectionPanelViewModel  extends SectionPanelViewModel
    implements ConfigViewModel<OnErrorConfig>, EnabledBindable {

  /**
   * Starts disabled with empty code until a config is loaded.
   */
  private final PropertyPublisher<Boolean> enabled = new PropertyPublisher<>(false);
  private final PropertyPublisher<String> userCode = new PropertyPublisher<>("");

  /**
   * The compilation pair starts empty and INITIAL; initialize never touches it, so loading a
   * config shows no compile result until the first edit.
   */
  private final PropertyPublisher<String> compilationResultMessage = new PropertyPublisher<>("");
  private final PropertyPublisher<ResultDisplayBar.State> compilationState =
      new PropertyPublisher<>(ResultDisplayBar.State.INITIAL);

  private final ScriptManager scriptManager;

  public ErrorSectionPanelViewModel(ScriptManager scriptManager) {
    super(BundleUtil.i18n("EventStreamWorkspace.ErrorSectionPanel.Title"));
    this.scriptManager = scriptManager;
  }

  @Override
  public void initialize(EventStreamConfig config) {
    OnErrorConfig onError = config.onError();
    // A config without an onError section leaves the publishers at their current values instead of
    // resetting them.
    if (onError == null) {
      return;
    }
    initialize(onError);
  }

  @Override
  public void initialize(OnErrorConfig onError) {
    enabled.submit(onError.enabled());
    userCode.submit(onError.userCode());
    // The flow cell's enabled flag is set from the same config value so the diagram agrees with
    // the loaded state.
    setFlowCellData(lastFlowCellData()
        .withEnabled(onError.enabled()));
  }

  @Override
  public OnErrorConfig getConfig() {
    // Built from the latest emissions, so after setUserCode submits new text this already contains
    // it, which is what lets setUserCode compile the freshly edited code.
    return new OnErrorConfig(
        enabled.lastEmission(),
        userCode.lastEmission()
    );
  }

  public void setUserCode(String code) {
    // Only a distinct text triggers compilation; resubmitting identical code leaves the previous
    // result shown.
    boolean changed = userCode.submitDistinct(code);
    if (changed) {
      // Without a ScriptManager the code is still stored, but the compilation state and message
      // keep their previous values.
      if (scriptManager == null) {
        return;
      }
      try {
        // Any exception from compiling counts as a failure; the result is published in state and
        // message.
        scriptManager.compileFunction(getConfig().compileCode());
        compilationState.submitDistinct(ResultDisplayBar.State.SUCCESS);
        compilationResultMessage.submitDistinct(
            BundleUtil.i18n("EventStreamWorkspace.ErrorSectionPanel.CompilationResult.Message.Success"));
      } catch (Exception e) {
        compilationState.submitDistinct(ResultDisplayBar.State.ERROR);
        // The exception's message becomes the displayed text.
        compilationResultMessage.submitDistinct(e.getMessage());
      }
    }
  }

  public void setEnabled(Boolean enabled) {
    // The flow cell is only rewritten when the enabled value actually changes.
    if (this.enabled.submitDistinct(enabled)) {
      setFlowCellData(lastFlowCellData().withEnabled(enabled));
    }
  }

  @Override
  public PropertyPublisherReadOnly<Boolean> enabled() {
    return enabled.readOnly();
  }

  public PropertyPublisherReadOnly<String> userCode() {
    return userCode.readOnly();
  }

  public PropertyPublisherReadOnly<String> compilationResultMessage() {
    return compilationResultMessage.readOnly();
  }

  public PropertyPublisherReadOnly<ResultDisplayBar.State> compilationState() {
    return compilationState.readOnly();
  }
}
