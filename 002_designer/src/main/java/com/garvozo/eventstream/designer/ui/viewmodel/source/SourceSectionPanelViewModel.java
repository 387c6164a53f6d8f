/*
 * Drives the source section of the stream editor. initialize looks up the source type in the
 * registry and, when found, publishes the title, subtext, flow cell labels, a new SourceEditorInfo
 * and the delegate, then raises a counter. Views subscribe through the read-only publishers.
 * getConfig goes the other way, pairing the type of the last published delegate with the JSON read
 * from the last editor info. Diagnostics set the status to the source count.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.source;

import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.SourceConfig;
import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.EventStreamDesignDelegateInfo;
import com.garvozo.eventstream.designer.api.source.SourceDesignDelegateInfo;
import com.garvozo.eventstream.designer.api.source.SourceEditor;
import com.garvozo.eventstream.designer.api.source.SourceRegistry;
import com.garvozo.eventstream.designer.ui.viewmodel.ConfigViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.SectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.Subtexter;
import com.garvozo.eventstream.designer.ui.viewmodel.TitleInfo;
import com.garvozo.eventstream.designer.ui.viewmodel.Titler;
import com.garvozo.eventstream.designer.ui.viewmodel.diagnostics.EventStreamDiagnosticsProvider;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;

public class SourceSectionPanelViewModel extends SectionPanelViewModel implements Titler, Subtexter, ConfigViewModel<SourceConfig> {

    /**
     * Holds the editor info from the latest initialize; getConfig reads the edited JSON from it.
     */
    private final PropertyPublisher<SourceEditorInfo> selectedEditor = new PropertyPublisher<>(null);
    /**
     * Supplies the type for getConfig; set by initialize or replaced on its own through
     * setSourceDelegate.
     */
    private final PropertyPublisher<EventStreamDesignDelegateInfo<SourceEditor>> sourceDelegate = new PropertyPublisher<>(null);
    private final PropertyPublisher<TitleInfo> sourceTitle = new PropertyPublisher<>(TitleInfo.empty());
    private final PropertyPublisher<String> subtext = new PropertyPublisher<>("");
    private final SourceRegistry registry;
    private final EventStreamContext eventStreamContext;

    /**
     * Starts at 0 and rises by one per successful initialize, so subscribers see a new value each
     * time the section is reloaded.
     */
    private final PropertyPublisher<Integer> initializationCount = new PropertyPublisher<>(0);

    public SourceSectionPanelViewModel(EventStreamContext context, SourceRegistry registry) {
        super("Source");
        this.registry = registry;
        this.eventStreamContext = context;
    }

    @Override
    public void initialize(EventStreamConfig config) {
        this.initialize(config.source());
    }

    @Override
    public void initialize(SourceConfig source) {

        String type = source.type();
        SourceDesignDelegateInfo delegate = registry.get(type);

        // A type the registry does not know leaves every published value as it was.
        if (delegate == null) {
            //todo: how to handle this?
            return;
        }

        String text = "Source - " + delegate.getName();

        // Each call rereads lastFlowCellData, so the tooltip change builds on the type text set
        // just before it.
        setFlowCellData(lastFlowCellData().withTypeText(delegate.getName()));
        setFlowCellData(lastFlowCellData().withTypeTooltip(delegate.getName()));
        sourceTitle.submit(new TitleInfo(text, delegate.getDescription()));
        setSectionLabel("Source - ");
        subtext.submit(delegate.getName());
        incrementInitializationCount();

        // A new editor info is made per initialize, so a config supplier set on the earlier one no
        // longer affects getConfig.
        SourceEditorInfo editorInfo = new SourceEditorInfo(eventStreamContext, delegate, source);
        selectedEditor.submit(editorInfo);
        sourceDelegate.submit(delegate);

    }

    private void incrementInitializationCount() {
        // Reads the last published count and submits it plus one, so 2 becomes 3.
        Integer currentCount = initializationCount.lastEmission();
        initializationCount.submit(currentCount + 1);
    }

    @Override
    public SourceConfig getConfig() {
        // Type and JSON come from two separate publishers; after setSourceDelegate the type can
        // differ from the delegate that built the editor info.
        EventStreamDesignDelegateInfo<SourceEditor> registrant = sourceDelegate.lastEmission();
        SourceEditorInfo editorInfo = selectedEditor.lastEmission();
        JsonObject config = editorInfo.getEditedConfig();
        return new SourceConfig(registrant.getType(), config);
    }

    public void setSourceDelegate(EventStreamDesignDelegateInfo<SourceEditor> sourceDelegate) {
        this.sourceDelegate.submit(sourceDelegate);
    }

    @Override
    protected void onDiagnosticsData(EventStreamDiagnosticsProvider.DiagnosticsData data) {
        setStatus("%d".formatted(data.sourceCount()));
    }

    @Override
    public PropertyPublisherReadOnly<String> subtext() {
        return subtext.readOnly();
    }

    public PropertyPublisherReadOnly<SourceEditorInfo> selectedEditor() {
        return selectedEditor.readOnly();
    }

    @Override
    public PropertyPublisherReadOnly<TitleInfo> title() {
        return sourceTitle.readOnly();
    }

    public PropertyPublisherReadOnly<Integer> initializationCount() {
        return initializationCount.readOnly();
    }
}
