/*
 * Builds the nine section view models of one event stream editor and keeps the last loaded config
 * as the baseline for change detection. The section models share one diagnostics provider, script
 * manager and RPC handle. initialize(config) pushes a config into every section. getConfig
 * reassembles a config from the sections' current edits. hasEdits compares that reassembled config
 * with the baseline. A state tracker, started by initialize(stateInfo) and stopped by dispose,
 * polls hasEdits and notifies registered ChangeListeners when the answer changes.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.config;

import com.garvozo.eventstream.config.BatchConfig;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.FilterConfig;
import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.config.OnErrorConfig;
import com.garvozo.eventstream.config.SourceConfig;
import com.garvozo.eventstream.config.TransformConfig;
import com.garvozo.eventstream.designer.EventStreamManager;
import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.HandlerRegistry;
import com.garvozo.eventstream.designer.api.source.SourceRegistry;
import com.garvozo.eventstream.designer.ui.viewmodel.SectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.SubtextStateInfo;
import com.garvozo.eventstream.designer.ui.viewmodel.buffer.BufferSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.diagnostics.EventStreamDiagnosticsProvider;
import com.garvozo.eventstream.designer.ui.viewmodel.error.ErrorSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.filter.FilterSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.handler.HandlerSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.source.SourceEncoderSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.source.SourceSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.transform.TransformEncoderSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.transform.TransformSectionPanelViewModel;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;

import java.util.List;

import javax.swing.event.ChangeListener;

public class EventStreamConfigManager implements Disposable {

    private final LoggerEx logger = LoggerEx.newBuilder().build(EventStreamConfigManager.class);

    private final BufferSectionPanelViewModel buffer;
    private final ErrorSectionPanelViewModel error;
    private final FilterSectionPanelViewModel filter;
    private final HandlerSectionPanelViewModel handler;
    private final SourceEncoderSectionPanelViewModel sourceEncoder;
    private final SourceSectionPanelViewModel source;
    private final StatusSectionPanelViewModel status;
    private final TransformEncoderSectionPanelViewModel transformEncoder;
    private final TransformSectionPanelViewModel transform;

    private final EventStreamDiagnosticsProvider diagnosticsProvider;
    private final String projectName;
    private final String resourceFolderPath;
    /**
     * Immutable list that fixes the order in which sections are initialized with a config and
     * disposed.
     */
    private final List<SectionPanelViewModel> sections;
    /**
     * Baseline for hasEdits; it is null until the first initialize(config) and is replaced only by
     * that method, not by onSave.
     */
    private EventStreamConfig currentConfig;
    /**
     * While true, hasEdits reports edits regardless of content; onSave clears it.
     */
    private boolean isNew;
    /**
     * Enabled value used when hasEdits assembles the edited config; it is taken from the config in
     * initialize or set through setEnabled.
     */
    private boolean isEnabled;

    private EventStreamConfigManagerStateTracker configStateTracker;

    /**
     * Static factory that forwards every argument unchanged to the protected constructor.
     */
    public static EventStreamConfigManager create(
        EventStreamManager eventStreamManager,
        EventStreamDiagnosticsProvider diagnosticsProvider,
        EventStreamContext context,
        ScriptManager scriptManager,
        String projectName,
        String resourceFolderPath,
        boolean isNew
    ) {
        return new EventStreamConfigManager(
            eventStreamManager,
            diagnosticsProvider,
            context,
            scriptManager,
            projectName,
            resourceFolderPath,
            isNew
        );
    }

    /**
     * Protected so subclasses can replace createHandlerSectionPanelViewModel, which is called from
     * here and so runs before any subclass fields are assigned.
     */
    protected EventStreamConfigManager(
        EventStreamManager eventStreamManager,
        EventStreamDiagnosticsProvider diagnosticsProvider,
        EventStreamContext context,
        ScriptManager scriptManager,
        String projectName,
        String resourceFolderPath,
        boolean isNew
    ) {
        this.isNew = isNew;
        this.projectName = projectName;
        this.resourceFolderPath = resourceFolderPath;
        this.diagnosticsProvider = diagnosticsProvider;

        EventStreamRpc rpc = context.rpc();
        SourceRegistry sourceRegistry = eventStreamManager.getSourceRegistry();
        HandlerRegistry handlerRegistry = eventStreamManager.getHandlerRegistry();

        source = new SourceSectionPanelViewModel(context, sourceRegistry);
        // The encoder models take their upstream source and transform models, so those must be
        // built first.
        sourceEncoder = new SourceEncoderSectionPanelViewModel(source, rpc);
        filter = new FilterSectionPanelViewModel(scriptManager);
        transform = new TransformSectionPanelViewModel(scriptManager);
        transformEncoder = new TransformEncoderSectionPanelViewModel(transform, rpc);
        buffer = new BufferSectionPanelViewModel();
        handler = createHandlerSectionPanelViewModel(context, handlerRegistry);
        status = new StatusSectionPanelViewModel(handlerRegistry, diagnosticsProvider);

        error = new ErrorSectionPanelViewModel(scriptManager);

        // Holds the same models as the individual fields.
        sections = List.of(
            source,
            sourceEncoder,
            filter,
            transform,
            transformEncoder,
            buffer,
            handler,
            error,
            status
        );
    }

    /**
     * Override point for supplying a different handler section model.
     */
    protected HandlerSectionPanelViewModel createHandlerSectionPanelViewModel(
        EventStreamContext context,
        HandlerRegistry handlerRegistry
    ) {
        return new HandlerSectionPanelViewModel(context, handlerRegistry);
    }

    /**
     * Starts the one-second edit poll, then hands each section the diagnostics provider and state
     * info.
     */
    public void initialize(PropertyPublisherReadOnly<SubtextStateInfo> stateInfo) {
        getConfigStateTracker().startTimer();
        initializeDiagnostics(stateInfo);
    }

    private void initializeDiagnostics(PropertyPublisherReadOnly<SubtextStateInfo> stateInfo) {
        // Lists the same nine models in the same order as sections.
        List.of(source, sourceEncoder, filter, transform, transformEncoder, buffer, handler, error, status).forEach(section ->
            section.initialize(diagnosticsProvider, stateInfo)
        );
    }

    /**
     * An equal config is ignored, so reloading the same content neither resets the sections nor
     * fires an event; the first call always proceeds because currentConfig is null.
     */
    public void initialize(EventStreamConfig config) {
        if (currentConfig != null && currentConfig.equals(config)) {
            return;
        }

        logger.debugf("Initializing: isNew=%s%n%s", isNew, config);

        currentConfig = config;

        for (SectionPanelViewModel section : sections) {
            section.initialize(config);
        }

        setEnabled(currentConfig.enabled());

        // Notifies listeners right away instead of waiting for the next timer tick.
        getConfigStateTracker().fireChangeEvent();
    }

    /**
     * Uses the current source and buffer edits, with the caller choosing the enabled flag.
     */
    public EventStreamConfig getConfig(boolean enabled) {
        return getConfig(source.getConfig(), buffer.getConfig(), enabled);
    }

    /**
     * Lets the caller substitute the source and batch parts, and takes the handler list through
     * the no-argument getConfig.
     */
    public EventStreamConfig getConfig(SourceConfig sourceConfig, BatchConfig batchConfig, boolean enabled) {

        return getConfigInternal(
            sourceConfig,
            batchConfig,
            enabled,
            true
        );
    }

    // Returns EventStreamConfig from edits
    private EventStreamConfig getConfigInternal(
        SourceConfig sourceConfig,
        BatchConfig batchConfig,
        boolean enabled,
        boolean stopEditing
    ) {
        EventStreamEncoder.Config sourceEncoderConfig = sourceEncoder.getConfig();
        FilterConfig filterConfig = filter.getConfig();
        TransformConfig transformConfig = transform.getConfig();
        EventStreamEncoder.Config transformEncoderConfig = transformEncoder.getConfig();
        // Only the polling path from hasEdits passes stopEditing false, which selects the
        // getConfig(boolean) overload of the handler model.
        List<HandlerConfig> handlerConfig = stopEditing ? handler.getConfig() : handler.getConfig(stopEditing);
        OnErrorConfig errorConfig = error.getConfig();

        // The enabled value comes from the caller, not from the buffer model's enabled publisher.
        return new EventStreamConfig(
            enabled,
            sourceConfig,
            sourceEncoderConfig,
            handlerConfig,
            batchConfig,
            filterConfig,
            transformConfig,
            transformEncoderConfig,
            errorConfig
        );
    }

    public String projectName() {
        return projectName;
    }

    public String resourcePath() {
        return resourceFolderPath;
    }

    // region View Models for Upstream (View Controller) Inspection/Dependencies
    public SourceSectionPanelViewModel getSource() {
        return source;
    }

    public FilterSectionPanelViewModel getFilter() {
        return filter;
    }

    public TransformSectionPanelViewModel getTransform() {
        return transform;
    }
    // endregion

    public List<SectionPanelViewModel> getSections() {
        return sections;
    }

    /**
     * Called every second by the state tracker. A config that has never been saved always counts
     * as edited; otherwise the edits are assembled with isEnabled and compared to the baseline.
     */
    public boolean hasEdits() {

        if (isNew) {
            return true;
        }

        // Return true if currentConfig != edited config
        EventStreamConfig config = getConfigInternal(source.getConfig(), buffer.getConfig(), isEnabled, false);
        return !isEqual(currentConfig, config);
    }

    private boolean isEqual(EventStreamConfig original, EventStreamConfig edited) {

        // Relies on EventStreamConfig.equals. Both configs are logged at debug level, so this runs
        // on every poll.
        boolean isEqual = original.equals(edited);

        logger.debugf("Comparing configs, isEqual=%s:%noriginal=%n%s<END>%n%nedited=%n%s<END>",
            isEqual, original, edited);

        return isEqual;
    }

    public boolean hasHandlers() {
        // True when the handler model's last emitted list is not empty.
        return !handler.handlers().lastEmission().isEmpty();
    }

    /**
     * Affects only the hasEdits comparison; getConfig takes its own enabled argument.
     */
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * Created lazily, so listeners can be added before or after initialize.
     */
    private EventStreamConfigManagerStateTracker getConfigStateTracker() {
        if (configStateTracker == null) {
            configStateTracker = new EventStreamConfigManagerStateTracker(this);
        }
        return configStateTracker;
    }

    public void addChangeListener(ChangeListener listener) {
        getConfigStateTracker().addChangeListener(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        getConfigStateTracker().removeChangeListener(listener);
    }

    /**
     * The baseline stays as it was, so after a save hasEdits still compares against the config
     * from the last initialize(config).
     */
    public void onSave() {
        isNew = false;
    }

    /**
     * Stops polling before disposing the sections, so no hasEdits call reaches a disposed section.
     */
    public void dispose() {
        getConfigStateTracker().stopTimer();
        sections.forEach(SectionPanelViewModel::dispose);
    }
}
