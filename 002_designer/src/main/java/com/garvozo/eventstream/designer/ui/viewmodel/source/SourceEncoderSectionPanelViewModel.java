/*
 * Encoder panel view model for the source side: it gives the base panel a localized title, starts
 * enabled, initializes from the stream config's source encoder and shows the source encoder rate
 * from diagnostics as its status.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.source;

import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.designer.ui.viewmodel.diagnostics.EventStreamDiagnosticsProvider;
import com.garvozo.eventstream.designer.ui.viewmodel.diagnostics.Rate;
import com.garvozo.eventstream.designer.ui.viewmodel.encoder.EncoderPanelViewModel;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.ignition.common.BundleUtil;

public class SourceEncoderSectionPanelViewModel extends EncoderPanelViewModel {

    public SourceEncoderSectionPanelViewModel(SourceSectionPanelViewModel source, EventStreamRpc rpc) {
        super(BundleUtil.i18n("EventStreamWorkspace.SourceEncoderSectionPanel.Title"), rpc);
        setEnabled(true);
    }

    @Override
    public void initialize(EventStreamConfig config) {
        super.initialize(config.sourceEncoder());
    }

    @Override
    protected void onDiagnosticsData(EventStreamDiagnosticsProvider.DiagnosticsData data) {
        Rate encoderRate = data.sourceEncoderRate();
        // With no rate the previous status stays; a rate of 12.345 shows as "12.35 evt/" followed
        // by the rate type's unit.
        if (encoderRate != null) {
            setStatus("%.2f evt/%s".formatted(encoderRate.rate(), encoderRate.type().getUnit()));
        }
    }
}
