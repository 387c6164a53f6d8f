/*
 * Turns a stream's diagnostics snapshot into the ordered list of status rows. The list starts with
 * an events-received row from the source stage and an events-filtered row, then adds process-time
 * rows for the filter, transform and handler stages in that order. Counters and timings are read
 * through a small wrapper that treats missing metrics as zero and converts nanosecond timings to
 * milliseconds. Whether a stage is shown as enabled comes from the held config, which setConfig
 * replaces, so a config must be set before createStatusItemList runs.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.status;

import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.designer.EventStreamUtils;
import com.garvozo.eventstream.designer.api.handler.HandlerRegistry;
import com.garvozo.eventstream.stage.StageDiagnostics;
import com.garvozo.ignition.common.BundleUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatusSectionDiagnosticsCreator {

    private final HandlerRegistry handlerRegistry;

    /**
     * Not final: setConfig replaces it, and addFilterDiagnostics and isEnabled read it.
     */
    private EventStreamConfig config;

    public StatusSectionDiagnosticsCreator(HandlerRegistry handlerRegistry, EventStreamConfig config) {
        this.handlerRegistry = handlerRegistry;
        this.config = config;
    }

    public void setConfig(EventStreamConfig config) {
        this.config = config;
    }

    public List<StatusItem> createStatusItemList(EventStreamDiagnostics diagnostics) {
        var list = new ArrayList<StatusItem>();
        addSourceDiagnostics(diagnostics, list);
        addFilterDiagnostics(diagnostics, list);
        List.of("filter", "transform", "handler")
                .forEach(it -> addProcessTimeDiagnostics(diagnostics, list, it));
        return list;
    }

    private void addSourceDiagnostics(EventStreamDiagnostics diagnostics, List<StatusItem> statusItems) {
        // A snapshot must contain a "source" entry; without one, get returns null and the metrics
        // call fails.
        var stageDiagnostics = diagnostics.stageDiagnostics().get("source");
        Map<String, Number> metrics = stageDiagnostics.metrics();

        var metricsWrapper = new MetricWrapper(metrics);
        long receivedCount = metricsWrapper.getLong("received.count");
        diagnostics.mostRecentErrors(5);

        // The "#" pattern prints the count with no grouping or decimals, so 12345 shows as
        // "12345".
        statusItems.add(new StatusItem(BundleUtil.i18n("EventStreamWorkspace.StatusSectionPanel.StatusItem.EventsReceived"),
                                       new DecimalFormat("#").format(receivedCount),
                                       ""));
    }

    private void addFilterDiagnostics(EventStreamDiagnostics diagnostics, List<StatusItem> statusItems) {
        var label = BundleUtil.i18n("EventStreamWorkspace.StatusSectionPanel.StatusItem.EventsFiltered");

        // With the filter disabled, the row shows a not-applicable text and the filter stage's
        // metrics are never read.
        if (!config.filter().enabled()) {
            statusItems.add(new StatusItem(label, BundleUtil.i18n("EventStreamWorkspace.StatusSectionPanel.StatusItem.FilterIsNA"), ""));
            return;
        }

        var stageDiagnostics = diagnostics.stageDiagnostics().get("filter");
        Map<String, Number> metrics = stageDiagnostics.metrics();

        var metricsWrapper = new MetricWrapper(metrics);
        long received = metricsWrapper.getLong("received.count");
        long forwarded = metricsWrapper.getLong("forwarded.count");

        // The bundle text is a format string that takes the forwarded count first and the received
        // count second.
        statusItems.add(new StatusItem(label,
                                       String.format(BundleUtil.i18n("EventStreamWorkspace.StatusSectionPanel.StatusItem-FilterPassed"),
                                                forwarded,
                                                received),
                                       ""));
    }

    private void addProcessTimeDiagnostics(EventStreamDiagnostics diagnostics,
                                           List<StatusItem> statusItems,
                                           String stageName) {
        // Because the match uses startsWith, "handler" picks up every numbered handler key, and
        // the list follows the key set's iteration order.
        var keys = diagnostics.stageDiagnostics().keySet()
                .stream()
                .filter(it -> it.startsWith(stageName))
                .toList();

        for (int i = 0; i < keys.size(); i++) {
            var key = keys.get(i);
            StageDiagnostics stageDiagnostics = diagnostics.stageDiagnostics().get(key);
            var type = EventStreamUtils.getHandlerTypeString(stageDiagnostics, handlerRegistry);
            // The index i is the key's position among the matched keys, and isEnabled uses it as
            // the handler's index in the config.
            if (isEnabled(key, i)) {
                var metricWrapper = new ProcessTimeMetricWrapper(stageDiagnostics.metrics());

                var statusItem = new StatusItem(key,
                                                String.format("%,.0f ms / %,d ms / %,d ms",
                                                              metricWrapper.mean(),
                                                              metricWrapper.max(),
                                                              metricWrapper.mostRecent()),
                                                type,
                                                StatusItem.Type.METRICS);
                statusItems.add(statusItem);
            } else {
                // A disabled stage still gets a row, with a disabled text in place of the timings.
                statusItems.add(new StatusItem(key, BundleUtil.i18n("EventStreamWorkspace.StatusSectionPanel.StatusItem.Disabled"), type, StatusItem.Type.METRICS));
            }
        }
    }

    private static class MetricWrapper {
        private final Map<String, Number> metrics;

        public MetricWrapper(Map<String, Number> metrics) {
            this.metrics = metrics;
        }

        double getDoubleInMilliseconds(String key) {
            return getDouble(key) / 1000000.0;
        }

        long getLongInMilliseconds(String key) {
            return getLong(key) / 1000000;
        }

        double getDouble(String key) {
            Number value = getValueFromKey(key);
            if (value == null)
                return 0;
            return value.doubleValue();
        }

        long getLong(String key) {
            Number value = getValueFromKey(key);
            if (value == null)
                return 0;
            return value.longValue();
        }

        /**
         * An absent key and a key mapped to null both yield null, which the getters turn into 0.
         */
        Number getValueFromKey(String key) {
            if (!metrics.containsKey(key))
                return null;
            return metrics.get(key);
        }
    }

    private static class ProcessTimeMetricWrapper extends MetricWrapper {

        /**
         * Keys of the per-stage process-time metrics, which are in nanoseconds.
         */
        private static final String MEAN = "processTimeNs.mean";
        private static final String MAX = "processTimeNs.max";
        private static final String MOST_RECENT = "processTimeNs.mostRecent";

        public ProcessTimeMetricWrapper(Map<String, Number> metrics) {
            super(metrics);
        }

        double mean() {
            return getDoubleInMilliseconds(MEAN);
        }

        long max() {
            return getLongInMilliseconds(MAX);
        }

        long mostRecent() {
            return getLongInMilliseconds(MOST_RECENT);
        }
    }

    /**
     * The exact keys "filter" and "transform" map to their config sections, and any "handler"
     * prefix maps to config.handlers() at the given index. Any other key counts as enabled.
     */
    private boolean isEnabled(String key, int index) {
        if (key.equals("filter"))
            return config.filter().enabled();
        if (key.equals("transform"))
            return config.transform().enabled();
        if (key.startsWith("handler"))
            return config.handlers().get(index).enabled();
        return true;
    }
}
