/*
 * Holds the editable state of the filter section, an enabled flag and user script, in
 * PropertyPublisher fields exposed read-only to views. initialize loads them from a stored
 * FilterConfig and getConfig rebuilds one from the latest emissions. setUserCode compiles the
 * script on every distinct edit and publishes a ResultDisplayBar state and message. The enabled
 * flag is mirrored into the flow cell data and also gates the diagnostics status, which shows the
 * counts of events passed and rejected by the filter.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.filter;

import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.FilterConfig;
import com.garvozo.eventstream.designer.ui.viewmodel.ConfigViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.EnabledBindable;
import com.garvozo.eventstream.designer.ui.viewmodel.SectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.diagnostics.EventStreamDiagnosticsProvider;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.designer.gui.ResultDisplayBar;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;

public class FilterSectionPanelViewModel extends SectionPanelViewModel
      implements ConfigViewModel<FilterConfig>, EnabledBindable {

  private final PropertyPublisher<Boolean> enabled = new PropertyPublisher<>(false);
  private final PropertyPublisher<String> userCode = new PropertyPublisher<>("");

  /**
   * Filled from the loaded config by initialize; setUserCode compiles from getConfig() rather than
   * reading this publisher.
   */
  private final PropertyPublisher<String> compileCode = new PropertyPublisher<>("");

  private final PropertyPublisher<String> compilationResultMessage = new PropertyPublisher<>("");
  private final PropertyPublisher<ResultDisplayBar.State> compilationState =
      new PropertyPublisher<>(ResultDisplayBar.State.INITIAL);

  private final ScriptManager scriptManager;

  public FilterSectionPanelViewModel(ScriptManager scriptManager) {
    super(BundleUtil.i18n("EventStreamWorkspace.FilterSectionPanel.Title"));
    this.scriptManager = scriptManager;
  }

  @Override
  public void initialize(EventStreamConfig config) {
    FilterConfig filter = config.filter();
    // A config without a filter section leaves the current values in place.
    if (filter == null) {
      return;
    }
    initialize(filter);
  }

  @Override
  public void initialize(FilterConfig filter) {
    enabled.submit(filter.enabled());
    userCode.submit(filter.userCode());
    compileCode.submit(filter.compileCode());
    setFlowCellData(lastFlowCellData()
        .withEnabled(filter.enabled()));
  }

  @Override
  public FilterConfig getConfig() {
    return new FilterConfig(
        enabled.lastEmission(),
        userCode.lastEmission()
    );
  }

  public void setUserCode(String code) {
    boolean changed = userCode.submitDistinct(code);
    // Only a distinct text triggers compilation, and nothing is compiled when no ScriptManager was
    // supplied.
    if (changed) {
      if (scriptManager == null) {
        return;
      }
      try {
        // compileCode is derived from the config just rebuilt with the new text; any exception
        // counts as a failed compilation.
        scriptManager.compileFunction(getConfig().compileCode());
        compilationState.submitDistinct(ResultDisplayBar.State.SUCCESS);
        // The success message is the localized word followed by "!".
        compilationResultMessage.submitDistinct(BundleUtil.i18n("words.success") + "!");
      } catch (Exception e) {
        compilationState.submitDistinct(ResultDisplayBar.State.ERROR);
        compilationResultMessage.submitDistinct(e.getMessage());
      }
    }
  }

  /**
   * The flow cell data is rewritten on every call, even when the enabled value did not change.
   */
  public void setEnabled(Boolean enabled) {
    this.enabled.submitDistinct(enabled);
    setFlowCellData(lastFlowCellData().withEnabled(enabled));
  }

  @Override
  protected void onDiagnosticsData(EventStreamDiagnosticsProvider.DiagnosticsData data) {

    // Any value other than TRUE, including null, counts as disabled and clears the status instead
    // of showing counts.
    if (Boolean.TRUE.equals(enabled().lastEmission()) == false) {
      clearDiagnostics();
      return;
    }

    // For example filterInCount 12 and filterOutCount 3 give the status "12 : 3".
    String filterString = "%d : %d".formatted(data.filterInCount(), data.filterOutCount());

    setStatus(filterString);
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
