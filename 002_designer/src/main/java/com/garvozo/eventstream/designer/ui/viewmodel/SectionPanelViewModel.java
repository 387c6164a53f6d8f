/*
 * Base view model for one section of the workspace information subtext panel. It publishes
 * FlowCellData, which holds the section header and status text, for its flow cell. initialize
 * registers one diagnostics listener and subscribes to a shared SubtextStateInfo publisher. While
 * that state allows it, new diagnostics reach the subclass hook onDiagnosticsData on the Swing
 * event thread; otherwise the status text is blanked. createFlowCell wraps a section in a cell and
 * styles status sections as dividers.
 */
package com.garvozo.eventstream.designer.ui.viewmodel;

import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.designer.ui.viewmodel.diagnostics.EventStreamDiagnosticsProvider;
import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusSectionPanelViewModel;
import com.garvozo.eventstream.designer.workspace.flowpanel.es.EventStreamFlowCell;
import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.designer.event.data.DataEventListener;
import com.garvozo.ignition.designer.gui.ClientPropertyAwareObject;
import com.garvozo.ignition.designer.gui.flowpane.FlowCell;
import com.garvozo.ignition.designer.gui.flowpane.FlowCellData;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.garvozo.ignition.designer.mvvm.ViewModel;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;

import javax.swing.SwingUtilities;

/**
 * The model for a section of information in a workspace's InformationSubtextPanel. Holds local copies
 * of its status info to be distributed to its view/delegate.
 */
public abstract class SectionPanelViewModel implements ViewModel, Disposable {

    /**
     * This holds the BinderContext that the state-info subscription is created with.
     */
    private final ClientPropertyAwareObject clientProperty = new ClientPropertyAwareObject();

    /**
     * Created lazily and then reused, so the remove and add calls in initialize always pass the
     * same instance.
     */
    private DataEventListener<EventStreamDiagnosticsProvider, EventStreamDiagnosticsProvider.DiagnosticsData> dataEventListener;

    /**
     * Stays null until initialize stores it; the data listener reads its latest emission.
     */
    private PropertyPublisherReadOnly<SubtextStateInfo> stateInfo;

    private final String name;

    protected SectionPanelViewModel(String name) {
        this.name = name;
        // The header is set from the section name, keeping whatever status text the initial empty
        // data holds.
        setFlowCellData(lastFlowCellData().withHeader(name));
    }

    private final PropertyPublisher<String> sectionLabel = new PropertyPublisher<>("");

    /**
     * Field initializers run before the constructor body even though they are declared after it,
     * so the constructor already sees FlowCellData.empty() here.
     */
    private final PropertyPublisher<FlowCellData> flowCellData = new PropertyPublisher<>(FlowCellData.empty());

    public void initialize(EventStreamDiagnosticsProvider diagnosticsProvider, PropertyPublisherReadOnly<SubtextStateInfo> stateInfo) {
        // Removing the cached listener before adding it means a repeated initialize with the same
        // provider undoes the earlier add before registering again.
        diagnosticsProvider.removeDataListener(getDataEventListener());
        diagnosticsProvider.addDataListener(getDataEventListener());

        // The binder context is fetched from or attached to clientProperty, so the subscription
        // below is tied to this object.
        final BinderContext binderContext = BinderContext.getIfAbsentCreateThenAddComponent(clientProperty);

        stateInfo.subscribe(PropertySubscriber.create(binderContext, this::onStateInfoChanged));

        this.stateInfo = stateInfo;
    }

    /**
     * A state that blocks publishing blanks the status text right away; a state that allows it
     * changes nothing until the next diagnostics event.
     */
    private void onStateInfoChanged(SubtextStateInfo stateInfo) {
        if (!publishDiagnosticsData(stateInfo)) {
            clearDiagnostics();
        }
    }

    private DataEventListener<EventStreamDiagnosticsProvider, EventStreamDiagnosticsProvider.DiagnosticsData> getDataEventListener() {
        if (dataEventListener == null) {
            dataEventListener = newData -> {
                // The check runs on the thread that delivered the event, and only the subclass
                // hook is deferred to the Swing event thread.
                if (publishDiagnosticsData(stateInfo.lastEmission())) {
                    SwingUtilities.invokeLater(() -> onDiagnosticsData(newData.getData()));
                } else {
                    // Unlike the hook above, clearing runs directly on the delivering thread.
                    clearDiagnostics();
                }
            };
        }
        return dataEventListener;
    }

    /**
     * Receive and parse a new piece of diagnostic info.
     */
    protected void onDiagnosticsData(EventStreamDiagnosticsProvider.DiagnosticsData data) {
        // subclasses override
    }

    public void clearDiagnostics() {
        // Only the status text is blanked; the header set in the constructor is kept.
        setFlowCellData(lastFlowCellData().withStatusText(""));
    }

    public void setStatus(String status) {
        setFlowCellData(lastFlowCellData().withStatusText(status));
    }

    public PropertyPublisherReadOnly<String> sectionLabel() {
        return sectionLabel.readOnly();
    }

    protected void setSectionLabel(String sectionLabel) {
        // Publishes even when the label is unchanged, unlike setSectionLabelDistinct.
        this.sectionLabel.submit(sectionLabel);
    }

    protected void setSectionLabelDistinct(String sectionLabel) {
        this.sectionLabel.submitDistinct(sectionLabel);
    }

    public String getName() {
        return name;
    }

    /**
     * Subclasses load their section-specific values from the workspace configuration here,
     * separately from the diagnostics wiring above.
     */
    public abstract void initialize(EventStreamConfig initialConfig);

    @Override
    public void dispose() {
        // subclasses override
    }

    public void onActivate() {
        // subclasses override
    }

    public void onDeactivate() {
        // subclasses override
    }

    //
    // Field accessors
    //

    public PropertyPublisherReadOnly<FlowCellData> flowCellData() {
        return flowCellData.readOnly();
    }

    protected void setFlowCellData(FlowCellData data) {
        // Because this uses submitDistinct, subscribers are not re-notified when the new data is
        // treated as unchanged.
        flowCellData.submitDistinct(data);
    }

    protected FlowCellData lastFlowCellData() {
        return flowCellData.lastEmission();
    }

    private boolean publishDiagnosticsData(SubtextStateInfo stateInfo) {
        // Publishing is blocked by a missing state, by the POST_SAVE flag, or by PENDING_SAVE. For
        // example, RUNNING with only UNSAVED_CHANGES returns true.
        if (stateInfo == null) return false;

        if (stateInfo.has(SubtextStateInfo.Flag.POST_SAVE)) return false;

        if (stateInfo.state() == SubtextStateInfo.State.PENDING_SAVE) return false;

        return true;
    }

    public static FlowCell<SectionPanelViewModel> createFlowCell(SectionPanelViewModel panelViewModel) {
        final EventStreamFlowCell flowCell = new EventStreamFlowCell(panelViewModel);

        // Only status sections become non-flow cells with a divider marker; every other section
        // keeps the cell's default type.
        if (panelViewModel instanceof StatusSectionPanelViewModel) {
            // divider
            flowCell.setType(FlowCell.Type.NON_FLOW);
            flowCell.addMarker("divider");
        }
        return flowCell;
    }
}
