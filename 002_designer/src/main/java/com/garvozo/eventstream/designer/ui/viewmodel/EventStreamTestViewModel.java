/*
 * Backs the test run panel. The enums define the source, stage and encoding choices, which are
 * held in property publishers and changed through the setters. onRunClicked disables the run
 * control, clears the results and calls updateResults, which hands work to the swing worker
 * executor. That work builds a config from the config manager with the chosen source and no
 * batching, runs it through the RPC and turns the returned diagnostics into TestResultItem
 * entries. The completion callback always re-enables running and publishes either the items or a
 * warning. initialize must supply the config manager and handler registry before a run, since the
 * background work uses both.
 */
package com.garvozo.eventstream.designer.ui.viewmodel;

import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.EventStreamRunConfig;
import com.garvozo.eventstream.config.BatchConfig;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.SourceConfig;
import com.garvozo.eventstream.config.source.SuppliedSourceConfig;
import com.garvozo.eventstream.designer.EventStreamUtils;
import com.garvozo.eventstream.designer.api.handler.HandlerRegistry;
import com.garvozo.eventstream.designer.ui.view.test.TestResultItem;
import com.garvozo.eventstream.designer.ui.viewmodel.config.EventStreamConfigManager;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.gui.DisplayText;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.ViewModel;
import com.garvozo.ignition.designer.mvvm.ViewModelSwingWorkerExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

public class EventStreamTestViewModel implements ViewModel {

    private final LoggerEx logger = LoggerEx.newBuilder().build(EventStreamTestViewModel.class);

    /**
     * Each option pairs its display text with the source type string that getSourceConfig puts
     * into the SourceConfig.
     */
    public enum SourceOption implements DisplayText {
        MANUAL(BundleUtil.i18n("EventStreamWorkspace.TestExecutionPanel.SourceOption.Manual"), "ignition.supplied"),
        MOST_RECENT(BundleUtil.i18n("EventStreamWorkspace.TestExecutionPanel.SourceOption.MostRecent"), "ignition.lastEvent");

        final String text;
        final String type;

        SourceOption(String text, String type) {
            this.text = text;
            this.type = type;
        }

        @Override
        public String getText() {
            return text;
        }

        public String getType() {
            return type;
        }
    }

    public enum StageOption implements DisplayText {
        RUN_ALL(BundleUtil.i18n("EventStreamWorkspace.TestExecutionPanel.StageOption.RunAll")),
        RUN_UP_TO_FILTER(BundleUtil.i18n("EventStreamWorkspace.TestExecutionPanel.StageOption.RunUpToFilter")),
        RUN_UP_TO_TRANSFORM(BundleUtil.i18n("EventStreamWorkspace.TestExecutionPanel.StageOption.RunUpToTransform"));

        final String text;

        StageOption(String text) {
            this.text = text;
        }

        @Override
        public String getText() {
            return text;
        }

        /**
         * Matches on the localized display text, not the constant name, and returns null when no
         * option has that text.
         */
        public static StageOption from(String string) {
            for (StageOption option : values()) {
                if (option.text.equals(string))
                    return option;
            }
            return null;
        }
    }

    /**
     * Labels are fixed English strings, unlike the localized texts of the other options;
     * getSourceEncoding maps each constant to a SuppliedSourceConfig encoding.
     */
    public enum EncoderOption {
        STRING("String"),
        BASE64("ByteArray (Base64)"),
        JSON_OBJECT("JsonObject");

        private final String label;

        EncoderOption(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    private final PropertyPublisher<List<SourceOption>> sourceOptions = new PropertyPublisher<>(Arrays.asList(SourceOption.values()));
    private final PropertyPublisher<SourceOption> selectedSourceOption = new PropertyPublisher<>(SourceOption.MANUAL);
    private final PropertyPublisher<Boolean> isDryRun = new PropertyPublisher<>(false);
    private final PropertyPublisher<List<StageOption>> stageOptions = new PropertyPublisher<>(Arrays.asList(StageOption.values()));
    private final PropertyPublisher<StageOption> selectedStageOption = new PropertyPublisher<>(StageOption.RUN_ALL);
    private final PropertyPublisher<String> configData = new PropertyPublisher<>("");
    private final PropertyPublisher<List<TestResultItem>> resultItems = new PropertyPublisher<>(List.of());
    private final PropertyPublisher<List<EncoderOption>> encoderOptions = new PropertyPublisher<>(Arrays.asList(EncoderOption.values()));
    private final PropertyPublisher<EncoderOption> selectedEncoderOption = new PropertyPublisher<>(EncoderOption.STRING);
    private final PropertyPublisher<Boolean> runEnabled = new PropertyPublisher<>(true);

    private final ViewModelSwingWorkerExecutor executor;
    private final EventStreamRpc rpc;

    private EventStreamConfigManager configManager;
    private HandlerRegistry handlerRegistry;

    /**
     * Cancel callback returned by the executor for the run in progress, or null before the first
     * run.
     */
    private BiConsumer<Boolean, Boolean> updateResultsCancel;

    public EventStreamTestViewModel(ViewModelSwingWorkerExecutor executor, EventStreamRpc rpc) {
        this.executor = executor;
        this.rpc = rpc;
        // Selects the first entry of each options list; with the declared order these are RUN_ALL
        // and MANUAL, matching the initial values.
        selectedStageOption.submit(stageOptions.lastEmission().get(0));
        selectedSourceOption.submit(sourceOptions.lastEmission().get(0));
    }

    public void initialize(HandlerRegistry handlerRegistry, EventStreamConfigManager configManager) {
        this.configManager = configManager;
        this.handlerRegistry = handlerRegistry;
    }

    protected void updateResults() {
        if (updateResultsCancel != null) {
            // A new run first cancels the previous run so an older result cannot overwrite a newer
            // one.
            updateResultsCancel.accept(true, true);
        }
        updateResultsCancel = executor.execute(
            () -> {
                // Shows a loading state with an empty list while the diagnostics are fetched.
                resultItems.submitLoading(List.of());
                return TestResultItem.toList(getDiagnostics(), handlerRegistry);
            },
            (items, exception) -> {
                // The run control is re-enabled on success and on failure alike.
                runEnabled.submitDistinct(true);
                if (exception != null) {
                    logger.info(exception.getMessage(), exception);
                    logger.info(exception.getMessage());
                    // Failures are shown as a warning on the results property instead of being
                    // rethrown.
                    resultItems.submitWarning(EventStreamUtils.toWarningMessage(exception, BundleUtil.i18n("EventStreamWorkspace.TestExecutionPanel.Error")));
                } else {
                    resultItems.submit(items);
                }
            }
        );
    }

    public void setIsDryRun(Boolean dryRun) {
        isDryRun.submitDistinct(dryRun);
    }

    public void setSelectedStageOption(StageOption option) {
        selectedStageOption.submitDistinct(option);
    }

    public void setSelectedSourceOption(SourceOption sourceOption) {
        selectedSourceOption.submitDistinct(sourceOption);
    }

    public void setSelectedEncoderOption(EncoderOption option) {
        selectedEncoderOption.submitDistinct(option);
    }

    public void setConfigData(String text) {
        configData.submitDistinct(text);
    }

    public void onRunClicked() {
        // Disables the run control first, so it stays off until the completion callback runs.
        runEnabled.submitDistinct(false);
        resultItems.submit(List.of());
        updateResults();
    }

    protected EventStreamDiagnostics getDiagnostics() {
        EventStreamRunConfig runConfig = getRunConfig();
        SourceConfig sourceConfig = getSourceConfig();
        // Builds the config with the selected source and no batching; the effect of the boolean
        // argument lies in the config manager.
        EventStreamConfig config = configManager.getConfig(sourceConfig, BatchConfig.NO_BATCHING, true);

        EventStreamDiagnostics runDiagnostics = runEventStream(configManager.projectName(), configManager.resourcePath(), config, runConfig);
        // A null RPC result is replaced by empty diagnostics so TestResultItem.toList always
        // receives an object.
        if (runDiagnostics == null) {
            runDiagnostics = new EventStreamDiagnostics("", "", "", new HashMap<>());
        }

        return runDiagnostics;
    }

    protected SourceConfig getSourceConfig() {
        SourceOption sourceType = selectedSourceOption.lastEmission();
        // The most recent source sends only its type with null data; the manual source sends the
        // entered text and encoding serialized as JSON.
        if (sourceType.equals(SourceOption.MOST_RECENT)) {
            return new SourceConfig(sourceType.getType(), null);
        } else {
            SuppliedSourceConfig suppliedSourceConfig = new SuppliedSourceConfig(configData.lastEmission(), getSourceEncoding());
            return new SourceConfig(sourceType.getType(), suppliedSourceConfig.toJson());
        }
    }

    private SuppliedSourceConfig.Encoding getSourceEncoding() {
        return switch (selectedEncoderOption.lastEmission()) {
            case STRING -> SuppliedSourceConfig.Encoding.STRING;
            case BASE64 -> SuppliedSourceConfig.Encoding.BASE_64;
            case JSON_OBJECT -> SuppliedSourceConfig.Encoding.JSON_OBJECT;
        };
    }

    protected EventStreamRunConfig getRunConfig() {
        Boolean isDry = isDryRun.lastEmission();
        Set<String> options = getRunOptions();
        return new EventStreamRunConfig(isDry, options);
    }

    protected Set<String> getRunOptions() {
        // Lists the stages that limit the run. Example: RUN_UP_TO_TRANSFORM yields {"filter",
        // "transform"}, RUN_UP_TO_FILTER yields {"filter"} and RUN_ALL an empty set.
        return switch (selectedStageOption.lastEmission()) {
            case RUN_ALL -> Set.of();
            case RUN_UP_TO_FILTER -> Set.of("filter");
            case RUN_UP_TO_TRANSFORM -> Set.of("filter", "transform");
        };
    }

    private EventStreamDiagnostics runEventStream(String projectName, String folderPath, EventStreamConfig config, EventStreamRunConfig runConfig) {
        // Uses the config manager's resource path as the folder path argument of the RPC.
        return rpc.runEventStream(projectName, folderPath, config, runConfig);
    }

    /**
     * Each accessor hands out a read-only view, so views can subscribe but only the setters above
     * change the values.
     */
    public PropertyPublisherReadOnly<List<SourceOption>> sourceOptions() {
        return sourceOptions.readOnly();
    }

    public PropertyPublisherReadOnly<SourceOption> selectedSourceOption() {
        return selectedSourceOption.readOnly();
    }

    public PropertyPublisherReadOnly<Boolean> isDryRun() {
        return isDryRun.readOnly();
    }

    public PropertyPublisherReadOnly<List<StageOption>> stageOptions() {
        return stageOptions.readOnly();
    }

    public PropertyPublisherReadOnly<StageOption> selectedStageOption() {
        return selectedStageOption.readOnly();
    }

    public PropertyPublisherReadOnly<String> configData() {
        return configData.readOnly();
    }

    public PropertyPublisherReadOnly<List<TestResultItem>> resultItems() {
        return resultItems.readOnly();
    }

    public PropertyPublisherReadOnly<List<EncoderOption>> encoderOptions() {
        return encoderOptions.readOnly();
    }

    public PropertyPublisherReadOnly<EncoderOption> selectedEncoderOption() {
        return selectedEncoderOption.readOnly();
    }

    public PropertyPublisherReadOnly<Boolean> runEnabled() {
        return runEnabled.readOnly();
    }
}
