/*
 * Holds the editable state of the transform section: whether the transform is enabled, the user's
 * script text, the code derived from it for compiling, and the outcome of the last compile. Values
 * are loaded from a stream config, changed through setUserCode and setEnabled, and read back
 * through getConfig. Views watch each value through read-only publishers. Each accepted change to
 * the user code triggers a test compile through the script manager, and the result is published as
 * a state plus a message.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.transform;

import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.TransformConfig;
import com.garvozo.eventstream.designer.ui.viewmodel.ConfigViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.EnabledBindable;
import com.garvozo.eventstream.designer.ui.viewmodel.SectionPanelViewModel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;

public class TransformSectionPanelViewModel extends SectionPanelViewModel implements ConfigViewModel<TransformConfig>, EnabledBindable {
    /**
     * INITIAL holds until the first changed code is compiled; initialize never resets it.
     */
    public enum CompilationState {
        SUCCESS, ERROR, INITIAL
    }

    private final PropertyPublisher<Boolean> enabled = new PropertyPublisher<>(false);
    private final PropertyPublisher<String> userCode = new PropertyPublisher<>("");
    private final PropertyPublisher<String> compiledCode = new PropertyPublisher<>("");
    private final PropertyPublisher<String> compilationResultMessage = new PropertyPublisher<>("");
    private final PropertyPublisher<CompilationState> compilationState = new PropertyPublisher<>(CompilationState.INITIAL);

    private final ScriptManager scriptManager;
    public TransformSectionPanelViewModel(ScriptManager scriptManager) {
        super(BundleUtil.i18n("EventStreamWorkspace.TransformSectionPanel.Title"));
        this.scriptManager = scriptManager;
    }

    @Override
    public void initialize(EventStreamConfig config) {
        TransformConfig transform = config.transform();

        // A config with no transform part leaves every property at its current value.
        if (transform == null) {
            return;
        }

        initialize(transform);
    }

    @Override
    public void initialize(TransformConfig transform) {
        enabled.submit(transform.enabled());
        userCode.submit(transform.userCode());
        // The compiled code comes from the stored config rather than being rebuilt here, so it
        // reflects the saved text until the user edits it.
        compiledCode.submit(transform.compileCode());
        setFlowCellData(lastFlowCellData().withEnabled(transform.enabled()));
    }

    @Override
    public TransformConfig getConfig() {
        // Only the enabled flag and the user code go into the config; the compile code is derived
        // from these by TransformConfig.
        return new TransformConfig(enabled.lastEmission(), userCode.lastEmission());
    }

    public void setUserCode(String code) {
        // The code is recompiled only when submitDistinct reports a new value, so sending the same
        // text again does nothing.
        if (userCode.submitDistinct(code)) {
            // Going through getConfig derives the compile code the same way a saved config does,
            // using the user code just submitted.
            String compileCode = getConfig().compileCode();
            compiledCode.submit(compileCode);

            try {
                // The compile is only a check and its return value is dropped. Any exception sets
                // ERROR and publishes the exception's message.
                scriptManager.compileFunction(compileCode);
                compilationState.submitDistinct(CompilationState.SUCCESS);
                compilationResultMessage.submitDistinct(BundleUtil.i18n("words.success") + "!");
            } catch (Exception e) {
                compilationState.submitDistinct(CompilationState.ERROR);
                compilationResultMessage.submitDistinct(e.getMessage());
            }
        }
    }

    public void setEnabled(Boolean enabled) {
        this.enabled.submitDistinct(enabled);
        // The flow cell's enabled flag is updated even when the value itself did not change.
        setFlowCellData(lastFlowCellData().withEnabled(enabled));
    }

    @Override
    public PropertyPublisherReadOnly<Boolean> enabled() {
        return enabled.readOnly();
    }

    public PropertyPublisherReadOnly<String> userCode() {
        return userCode.readOnly();
    }

    public PropertyPublisherReadOnly<String> compiledCode() {
        return compiledCode.readOnly();
    }

    public PropertyPublisherReadOnly<String> compilationResultMessage() {
        return compilationResultMessage.readOnly();
    }

    public PropertyPublisherReadOnly<CompilationState> compilationState() {
        return compilationState.readOnly();
    }
}
