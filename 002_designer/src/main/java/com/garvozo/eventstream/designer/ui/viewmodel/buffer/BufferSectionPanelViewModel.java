/*
 * Holds the buffer section's editable settings (debounce, maximum wait, queue size and overflow)
 * plus the stream's enabled flag, each as a publisher that views can observe through read-only
 * handles. Values arrive together from a loaded config through initialize and individually from
 * the view through the setters. getConfig rebuilds a BatchConfig from whatever each publisher last
 * emitted. Diagnostics updates are turned into a "count / max" status line.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.buffer;

import com.garvozo.eventstream.config.BatchConfig;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.designer.ui.viewmodel.ConfigViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.SectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.diagnostics.EventStreamDiagnosticsProvider;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;

public class BufferSectionPanelViewModel extends SectionPanelViewModel implements ConfigViewModel<BatchConfig> {

    private final PropertyPublisher<Boolean> enabled = new PropertyPublisher<>(true);
    private final PropertyPublisher<Long> debounce = new PropertyPublisher<>(500L);
    private final PropertyPublisher<Long> maxWait = new PropertyPublisher<>(5000L);
    private final PropertyPublisher<Integer> maxQueueSize = new PropertyPublisher<>(1000);
    /**
     * Starts as null, so a getConfig call made before initialize passes a null overflow into
     * BatchConfig.
     */
    private final PropertyPublisher<BatchConfig.Overflow> overflow = new PropertyPublisher<>(null);

    public BufferSectionPanelViewModel() {
        super(BundleUtil.i18n("EventStreamWorkspace.BufferSectionPanel.Title"));
    }

    @Override
    public void initialize(EventStreamConfig config) {
        // enabled is only ever set here, since it has no setter and is not part of BatchConfig;
        // the batch overload handles the rest.
        enabled.submit(config.enabled());
        initialize(config.batch());
    }

    @Override
    public void initialize(BatchConfig batch) {
        debounce.submit(batch.debounceMs());
        maxWait.submit(batch.maxWaitMs());
        maxQueueSize.submit(batch.maxQueueSize());
        overflow.submit(batch.overflow());
    }

    @Override
    public BatchConfig getConfig() {
        // Built from each publisher's last emission, so it reflects the most recent value from
        // either initialize or a setter.
        return new BatchConfig(
            debounce.lastEmission(),
            maxWait.lastEmission(),
            maxQueueSize.lastEmission(),
            overflow.lastEmission()
        );
    }

    public void setDebounce(Long debounce) {
        // The setters use submitDistinct, while initialize uses plain submit.
        this.debounce.submitDistinct(debounce);
    }

    public void setMaxWait(Long maxWait) {
        this.maxWait.submitDistinct(maxWait);
    }

    public void setMaxQueueSize(Integer queueSize) {
        this.maxQueueSize.submitDistinct(queueSize);
    }

    public void setOverflow(BatchConfig.Overflow overflow) {
        this.overflow.submitDistinct(overflow);
    }

    @Override
    protected void onDiagnosticsData(EventStreamDiagnosticsProvider.DiagnosticsData data) {
        // A max of 0 is shown as "∞"; otherwise it gets locale grouping, so count 12 and max 1000
        // give "12 / 1,000" in an English locale. The count itself is never grouped.
        String bufferMaxString = data.bufferMax() == 0L ? "∞" : "%,d".formatted(data.bufferMax());
        setStatus("%d / %s".formatted(data.bufferCount(), bufferMaxString));
    }

    /**
     * The view binds to these read-only handles; writes must go through the setters or initialize.
     */
    public PropertyPublisherReadOnly<Boolean> enabled() {
        return enabled.readOnly();
    }

    public PropertyPublisherReadOnly<Long> debounce() {
        return debounce.readOnly();
    }

    public PropertyPublisherReadOnly<Long> maxWait() {
        return maxWait.readOnly();
    }

    public PropertyPublisherReadOnly<Integer> maxQueueSize() {
        return maxQueueSize.readOnly();
    }

    public PropertyPublisherReadOnly<BatchConfig.Overflow> overflow() {
        return overflow.readOnly();
    }
}
