/*
 * Checks that the status section turns a gateway's stage errors into error table rows, using a
 * fixed local time and a handler registry that knows only the logger type. The test builds a
 * config with three handlers (logger, logger and an unregistered type) and stage diagnostics with
 * errors one to six seconds after noon. It passes both to an anonymous StatusSectionPanelViewModel
 * subclass in its instance initializer. It then loads the view model's last emitted error items
 * into StatusSectionErrorTableModel and reads each row back, checking the order, the time and
 * stage labels, and that the row keeps the same item object.
 */
package com.garvozo.eventstream.designer.ui.view.status;

import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.designer.api.DesignerEventStreamManager;
import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusErrorItem;
import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusSectionPanelViewModel;
import com.garvozo.eventstream.stage.StageDiagnostics;
import com.garvozo.eventstream.stage.StageError;
import com.garvozo.eventstream.stage.StageState;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The rows of the status section's error table for the errors the gateway reports.
 */
class StatusSectionErrorTableTest {

    /**
     * The epoch millis are computed in the system default zone, so the expected local times such
     * as "2025.03.04 12:00:06" match on any machine's time zone.
     */
    static final long NOON = LocalDateTime.of(2025, 3, 4, 12, 0, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

    /**
     * Uses the stage name for all three name fields, with state GOOD, the errors in the order
     * given and a single received count metric.
     */
    static StageDiagnostics stage(String name, StageError... errors) {
        return new StageDiagnostics(name, name, name, StageState.GOOD,
            List.of(errors), Map.of("received.count", 1));
    }

    /**
     * The timestamp is the given number of seconds after NOON; for example, second 6 gives NOON +
     * 6000 ms, shown as 12:00:06.
     */
    static StageError error(String stage, int second, String message) {
        return new StageError(stage, NOON + second * 1000L, "IllegalStateException", message, "trace");
    }

    @Test
    void listsTheFiveNewestErrorsWithTheirTimeAndStageNamedAfterItsHandler() {
        var defaults = EventStreamConfig.createDefault("ignition.gatewayEvent");
        var logger = new HandlerConfig(true, "ignition.logger", null, HandlerConfig.FailureConfig.ABORT);
        var unknown = new HandlerConfig(true, "ignition.removed", null, HandlerConfig.FailureConfig.ABORT);
        // The handler order gives the stage names: handler-1 and handler-2 are logger handlers,
        // and handler-3 has a type the registry below does not know.
        var config = new EventStreamConfig(true, defaults.source(), defaults.sourceEncoder(), List.of(logger, logger, unknown),
            defaults.batch(), defaults.filter(), defaults.transform(), defaults.transformEncoder(), defaults.onError());
        // Only "ignition.logger" is registered, with display name "Logger", so handler-3's type is
        // labelled "Unknown".
        var manager = new DesignerEventStreamManager(List.of(), List.of(new HandlerDescriptor("ignition.logger", "Logger", "")));
        var stages = new LinkedHashMap<String, StageDiagnostics>();
        // The error at second 1 is the oldest of six, so the five-row limit leaves it out.
        stages.put("source", stage("source", error("source", 1, "oldest, left out")));
        stages.put("transform", stage("transform", error("transform", 2, "bad event")));
        // A stage with no errors adds no rows.
        stages.put("handler-1", stage("handler-1"));
        // The two handler-2 errors come out at seconds 6 and 3, mixed in with the other stages'
        // errors by time rather than grouped by stage.
        stages.put("handler-2", stage("handler-2", error("handler-2", 6, "refused"), error("handler-2", 3, "refused")));
        stages.put("handler-3", stage("handler-3", error("handler-3", 4, "no such handler")));
        stages.put("onError", stage("onError", error("onError", 5, "failed too")));
        var rows = new ArrayList<List<Object>>();
        // initialize gets the config, whose handler list the "Handler N : type" labels come from,
        // before the diagnostics are submitted.
        var status = new StatusSectionPanelViewModel(manager.getHandlerRegistry(), null) {
            {
                initialize(config);
                submitDiagnostics(new EventStreamDiagnostics("demo", "Orders", "RUNNING", stages));
            }
        };
        var table = new StatusSectionErrorTableModel();
        table.setItems(status.errorItems().lastEmission());
        for (int row = 0; row < table.getRowCount(); row++) {
            // Column 2 holds the StatusErrorItem itself, and assertSame checks the table keeps the
            // view model's instances in the same order.
            var item = (StatusErrorItem) table.getValueAt(row, 2);
            assertSame(status.errorItems().lastEmission().get(row), item);
            rows.add(List.of(table.getValueAt(row, 0), table.getValueAt(row, 1), item.getText()));
        }

        // The rows run newest first: seconds 6, 5, 4, 3, 2. Each message reads as the exception
        // type, a colon and the message.
        assertEquals(List.of(
            List.of("2025.03.04 12:00:06", "Handler 2 : Logger", "IllegalStateException: refused"),
            List.of("2025.03.04 12:00:05", "OnError", "IllegalStateException: failed too"),
            List.of("2025.03.04 12:00:04", "Handler 3 : Unknown", "IllegalStateException: no such handler"),
            List.of("2025.03.04 12:00:03", "Handler 2 : Logger", "IllegalStateException: refused"),
            List.of("2025.03.04 12:00:02", "Transform", "IllegalStateException: bad event")), rows);
        // With stage errors present, the flow cell reports the error text "Error".
        assertEquals("Error", status.flowCellData().lastEmission().errorText());
    }
}
