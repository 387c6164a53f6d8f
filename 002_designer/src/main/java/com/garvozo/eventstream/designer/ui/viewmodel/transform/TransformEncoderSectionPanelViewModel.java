/*
 * Couples the encoder panel that follows the transform step to the transform section. A
 * subscription made at construction makes the encoder's enabled state, and its flow cell's enabled
 * and visible flags, follow the transform's enabled property. Its settings come from the transform
 * encoder part of the stream config. Each diagnostics update that carries a transform encoder rate
 * becomes the status text.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.transform;

import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.designer.ui.viewmodel.diagnostics.EventStreamDiagnosticsProvider;
import com.garvozo.eventstream.designer.ui.viewmodel.diagnostics.Rate;
import com.garvozo.eventstream.designer.ui.viewmodel.encoder.EncoderPanelViewModel;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;

public class TransformEncoderSectionPanelViewModel extends EncoderPanelViewModel {
    public TransformEncoderSectionPanelViewModel(TransformSectionPanelViewModel transform, EventStreamRpc rpc) {
        super(BundleUtil.i18n("EventStreamWorkspace.TransformEncoderSectionPanel.Title"), rpc);

        // The first callback does nothing; each enabled value from the transform section is passed
        // straight to setEnabled.
        transform.enabled().subscribe(PropertySubscriber.create(subscription -> {}, this::setEnabled));
    }

    @Override
    public void initialize(EventStreamConfig config) {
        initialize(config.transformEncoder());
    }

    @Override
    protected void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Visibility follows enabled, so turning the transform off hides the encoder cell in the
        // flow as well as disabling it.
        setFlowCellData(lastFlowCellData().withEnabled(enabled).withVisible(enabled));
    }

    @Override
    protected void onDiagnosticsData(EventStreamDiagnosticsProvider.DiagnosticsData data) {
        Rate transformRate = data.transformEncoderRate();
        if (transformRate != null) {
            // Formats to two decimals with the rate type's unit. For example, a rate of 12.345
            // with unit "s" shows as "12.35 evt/s". When no rate is present, the previous status
            // stays.
            setStatus("%.2f evt/%s".formatted(transformRate.rate(), transformRate.type().getUnit()));
        }
    }
}
