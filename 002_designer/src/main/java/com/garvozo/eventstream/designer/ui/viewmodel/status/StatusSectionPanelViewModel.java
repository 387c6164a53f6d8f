/*
 * Drives the status section panel, publishing status rows, the five most recent error rows and a
 * last-update timestamp as read-only properties for the view. Each diagnostics notification
 * updates the flow cell's error marker. The full rows are rebuilt from the provider only while the
 * panel is active, a flag that onActivate sets and onDeactivate and dispose clear. initialize must
 * run first, because it hands the config both to this class and to the row creator, which the
 * constructor built with the still-unset config.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.status;

import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.designer.api.EventStreamDesignDelegateInfo;
import com.garvozo.eventstream.designer.api.handler.HandlerEditor;
import com.garvozo.eventstream.designer.api.handler.HandlerRegistry;
import com.garvozo.eventstream.designer.ui.viewmodel.SectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.SubtextStateInfo;
import com.garvozo.eventstream.designer.ui.viewmodel.diagnostics.EventStreamDiagnosticsProvider;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class StatusSectionPanelViewModel extends SectionPanelViewModel {

    /**
     * Matches "handler-" followed by digits anywhere in a stage name, ignoring case; group 1 is
     * the one-based handler number.
     */
    private static final Pattern HANDLER_PATTERN = Pattern.compile("%s-(\\d+)".formatted("handler"),
                                                                   Pattern.CASE_INSENSITIVE);
    /**
     * Formats the wall-clock time of each submission with dashes, unlike the dotted pattern used
     * for error times.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final PropertyPublisher<List<StatusItem>> statusItems = new PropertyPublisher<>(List.of());

    private final PropertyPublisher<List<StatusErrorItem>> errorItems = new PropertyPublisher<>(List.of());

    private final PropertyPublisher<String> lastUpdate = new PropertyPublisher<>("");

    private final StatusSectionDiagnosticsCreator statusSectionDiagnostics;
    private final HandlerRegistry handlerRegistry;
    private final EventStreamDiagnosticsProvider diagnosticsProvider;
    private EventStreamConfig config;
    private boolean isActive;

    public StatusSectionPanelViewModel(HandlerRegistry handlerRegistry, EventStreamDiagnosticsProvider provider) {
        super(BundleUtil.i18n("EventStreamWorkspace.StatusSectionPanel.Title"));
        this.handlerRegistry = handlerRegistry;
        this.diagnosticsProvider = provider;
        this.statusSectionDiagnostics = new StatusSectionDiagnosticsCreator(handlerRegistry, config);
    }

    @Override
    public void initialize(EventStreamConfig config) {
        this.config = config;
        statusSectionDiagnostics.setConfig(config);
    }

    protected void submitDiagnostics(EventStreamDiagnostics diagnostics) {
        // The timestamp is taken before the rows are built, so it records when this refresh
        // started.
        submitLastUpdate();
        statusItems.submitDistinct(statusSectionDiagnostics.createStatusItemList(diagnostics));
        var errorList = createErrorItemList(diagnostics);
        errorItems.submitDistinct(errorList);
        // The flow cell is marked "Error" whenever the snapshot holds at least one recent error,
        // and the marker is cleared otherwise.
        if (errorList.isEmpty())
            submitErrorText(null);
        else
            submitErrorText("Error");
    }

    private void submitErrorText(String errorText) {
        // Callers pass null to remove the error marker and "Error" to show it.
        this.setFlowCellData(lastFlowCellData().withErrorText(errorText));
    }

    private void submitLastUpdate() {
        LocalDateTime currentTime = LocalDateTime.now();
        lastUpdate.submitDistinct(TIMESTAMP_FORMATTER.withLocale(Locale.getDefault()).format(currentTime));
    }

    private List<StatusErrorItem> createErrorItemList(EventStreamDiagnostics diagnostics) {
        var list = new ArrayList<StatusErrorItem>();
        for (var error : diagnostics.mostRecentErrors(5)) {
            var stage = error.stage();
            var name = getName(stage);
            list.add(new StatusErrorItem(error, name));
        }
        return list;
    }

    private String getName(String stage) {
        Matcher matcher = HANDLER_PATTERN.matcher(stage);
        if (matcher.find()) {
            // The number is one-based, so "handler-2" resolves to index 1 of config.handlers().
            // "handler-0" gives -1, which getDesignDelegateAtIndex rejects, so the label falls
            // back to "Unknown".
            int index = Integer.parseInt(matcher.group(1)) - 1;
            var handlerDelegate = getDesignDelegateAtIndex(config, index);
            String name = handlerDelegate == null ?  "Unknown" : handlerDelegate.getName();
            // For example, stage "handler-2" with a delegate named N becomes "Handler 2 : N".
            // Stages that do not match only get their first letter capitalized, with dashes kept.
            return StringUtils.capitalize(stage.replace("-", " ")) + " : " + name;
        }
        return  StringUtils.capitalize(stage);
    }

    private EventStreamDesignDelegateInfo<HandlerEditor> getDesignDelegateAtIndex(
            EventStreamConfig config,
            int index) {
        // Out-of-range indexes return null instead of throwing, and getName turns that null into
        // "Unknown".
        if (index < 0)
            return null;
        if (index >= config.handlers().size())
            return null;
        var handlerConfig = config.handlers().get(index);
        return handlerRegistry.get(handlerConfig.type());
    }

    @Override
    public void clearDiagnostics() {
        // Clears the error marker and empties both lists, showing the pending-save prompt in their
        // place.
        setFlowCellData(lastFlowCellData().withErrorText(null));
        String text = SubtextStateInfo.State.PENDING_SAVE.text();
        statusItems.submitDistinctWithPrompt(List.of(), text);
        errorItems.submitDistinctWithPrompt(List.of(), text);
    }

    @Override
    protected void onDiagnosticsData(EventStreamDiagnosticsProvider.DiagnosticsData data) {
        // The marker follows the provider's data on every notification, even while the panel is
        // inactive.
        if (data.mostRecentErrors().isEmpty())
            submitErrorText(null);
        else
            submitErrorText("Error");

        if (isActive)
            submitDiagnostics(diagnosticsProvider.getDiagnostics());
    }

    @Override
    public void onActivate() {
        isActive = true;
    }

    @Override
    public void onDeactivate() {
        isActive = false;
    }

    @Override
    public void dispose() {
        isActive = false;
    }

    public PropertyPublisherReadOnly<List<StatusItem>> statusItems() {
        return statusItems.readOnly();
    }

    public PropertyPublisherReadOnly<List<StatusErrorItem>> errorItems() {
        return errorItems.readOnly();
    }

    public PropertyPublisherReadOnly<String> lastUpdate() {
        return lastUpdate.readOnly();
    }
}
