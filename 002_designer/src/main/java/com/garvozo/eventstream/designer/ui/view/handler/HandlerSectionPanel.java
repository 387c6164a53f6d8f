/*
 * Switches between the selected handler's content and a no-handlers message, depending on whether
 * the view model has a selected handler. The content panel is bound first. A subscription on the
 * selection then decides which of the two fills the section. This panel's context also owns the
 * view model, so dispose releases it.
 */
package com.garvozo.eventstream.designer.ui.view.handler;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.eventstream.designer.ui.view.SectionPanel;
import com.garvozo.eventstream.designer.ui.viewmodel.handler.HandlerSectionPanelViewModel;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.designer.gui.MessagePanel;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class HandlerSectionPanel extends SectionPanel implements View<HandlerSectionPanelViewModel> {

    private final HandlerSectionContentPanel content = new HandlerSectionContentPanel();
    private final JScrollPane contentScrollPane = new JScrollPane(content);
    private final MessagePanel emptyPanel = new MessagePanel(
        i18n("EventStreamWorkspace.HandlerSectionPanel.HandlerListPanel.Message.NoHandlers.Message"),
        i18n("EventStreamWorkspace.HandlerSectionPanel.HandlerListPanel.Message.NoHandlers.Description")
    );

    public HandlerSectionPanel(HandlerSectionPanelViewModel viewModel) {
        initializeUI();
        bindUI(viewModel);
        emptyPanel.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border));
    }

    private void initializeUI() {
        setLayout(new MigLayout("ins 0, wrap", "[grow]", "[grow]"));

        // With hidemode 3 an invisible component takes no space, so whichever of the two is
        // visible fills the whole cell.
        add(contentScrollPane, "grow, hidemode 3");
        add(emptyPanel, "grow, hidemode 3");

        // The message is shown at first, until the selection subscription reports a handler.
        contentScrollPane.setVisible(false);
    }

    @Override
    public void bindUI(HandlerSectionPanelViewModel vm) {
        // The content panel creates and uses its own binder context for these bindings.
        content.bindUI(vm);

        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);
        context.addDisposable(vm);

        vm.selectedHandler().subscribe(
            PropertySubscriber.create(
                context,
                editor -> {
                    // No selection shows the message; any selected handler shows the scrolled
                    // content instead, so exactly one of the two is visible after each emission.
                    if (editor == null) {
                        contentScrollPane.setVisible(false);
                        emptyPanel.setVisible(true);
                    } else {
                        contentScrollPane.setVisible(true);
                        emptyPanel.setVisible(false);
                    }
                }
            )
        );
    }

    @Override
    public void dispose() {
        BinderContext.disposeAndClean(this);
    }
}
