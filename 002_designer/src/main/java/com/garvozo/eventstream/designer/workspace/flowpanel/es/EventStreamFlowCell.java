/*
 * Renders one section of an event stream's flow pane as a cell: the cell's value is the section
 * view model, and its displayed data follows that view model's flowCellData property with a fixed
 * icon chosen by the view model's class.
 */
package com.garvozo.eventstream.designer.workspace.flowpanel.es;

import com.garvozo.eventstream.designer.ui.viewmodel.SectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.buffer.BufferSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.error.ErrorSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.filter.FilterSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.handler.HandlerSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.source.SourceEncoderSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.source.SourceSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.transform.TransformEncoderSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.transform.TransformSectionPanelViewModel;
import com.garvozo.ignition.client.icons.InteractiveIcon;
import com.garvozo.ignition.designer.gui.flowpane.FlowCell;
import com.garvozo.ignition.designer.gui.flowpane.FlowCellData;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;

import java.util.Map;

public class EventStreamFlowCell extends FlowCell<SectionPanelViewModel> {

    /**
     * Keyed by exact runtime class, so a view model class that is not one of these keys, including
     * a subclass, gets a null icon from the lookup; Map.of also rejects duplicate keys when the
     * class initializes.
     */
    private static final Map<Class<? extends SectionPanelViewModel>, InteractiveIcon> iconMap = Map.of(
            SourceSectionPanelViewModel.class, createIconAll("es-source"),
            SourceEncoderSectionPanelViewModel.class, createIconAll("es-encoding-1"),
            FilterSectionPanelViewModel.class, createIconAll("es-script-filter"),
            TransformSectionPanelViewModel.class, createIconAll("es-script-transform"),
            TransformEncoderSectionPanelViewModel.class, createIconAll("es-encoding-2"),
            HandlerSectionPanelViewModel.class, createIconAll("es-handler"),
            BufferSectionPanelViewModel.class, createIconAll("es-buffer"),
            StatusSectionPanelViewModel.class, createIconAll("es-status"),
            ErrorSectionPanelViewModel.class, createIconAll("es-error-handler")
    );

    private static InteractiveIcon createIconAll(String name) {
        // Loads each icon at 32 by 32; for example "es-buffer" becomes
        // images/svgicons/es-buffer.svg.
        return InteractiveSvgIcon.createIconAll("images/svgicons/%s.svg".formatted(name), 32, 32);
    }

    private final InteractiveIcon icon;

    public EventStreamFlowCell(SectionPanelViewModel viewModel) {
        // The icon is resolved once here and kept for every later data update.
        icon = iconMap.get(viewModel.getClass());
        setValue(viewModel);
        // Each value the property publishes goes to updateData; the first argument to create is
        // passed as null.
        viewModel.flowCellData().subscribe(PropertySubscriber.create(null, this::updateData));
    }

    private void updateData(FlowCellData data) {
        // Replaces whatever icon the published data carries with the one chosen by class before
        // handing it to the cell.
        setData(data.withIcon(icon));
    }
}
