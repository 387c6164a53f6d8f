package com.garvozo.eventstream.designer.ui.view.source;

import com.garvozo.eventstream.designer.ui.view.SectionPanel;
import com.garvozo.eventstream.designer.ui.viewmodel.source.SourceSectionPanelViewModel;
import com.garvozo.ignition.designer.mvvm.View;

import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * The Source section shows the editor of the selected source inside a scroll pane.
 * This top level panel acts solely as the container for the content pane.
 */
public class SourceSectionPanel extends SectionPanel implements View<SourceSectionPanelViewModel> {

    /**
     * The content panel is wrapped in a scroll pane, so a tall editor scrolls instead of
     * stretching the section.
     */
    private final SourceSectionContentPanel content = new SourceSectionContentPanel();

    public SourceSectionPanel(SourceSectionPanelViewModel viewModel) {
        super();

        initializeUI();
        bindUI(viewModel);
    }

    private void initializeUI() {
        // Zero insets and a single growing row and column let the scroll pane fill the section.
        // The content panel supplies its own 16px border.
        setLayout(new MigLayout("ins 0, wrap", "grow", "[grow]"));
        add(new JScrollPane(content), "grow");
    }

    @Override
    public void bindUI(SourceSectionPanelViewModel vm) {
        content.bindUI(vm);
    }
}
