/*
 * Shows the editor panel of the selected section below a bold title and an info icon. bindUI
 * subscribes to the selected section, and each change first rewires the title, then looks up or
 * builds that section's panel and places it in the holder. Panels are built by a factory chosen by
 * the view model's exact class and cached per view model, so returning to a section reuses its
 * panel until dispose disposes them all and drops them. For sections that supply a title stream,
 * only one title subscription is live at a time, and it is cancelled and replaced on each
 * selection.
 */
package com.garvozo.eventstream.designer.ui.view;

import com.garvozo.eventstream.designer.EventStreamResourceEditorPanelViewModel;
import com.garvozo.eventstream.designer.ui.view.buffer.BufferSectionPanel;
import com.garvozo.eventstream.designer.ui.view.encoder.EncoderPanel;
import com.garvozo.eventstream.designer.ui.view.error.ErrorSectionPanel;
import com.garvozo.eventstream.designer.ui.view.filter.FilterSectionPanel;
import com.garvozo.eventstream.designer.ui.view.handler.HandlerSectionPanel;
import com.garvozo.eventstream.designer.ui.view.source.SourceSectionPanel;
import com.garvozo.eventstream.designer.ui.view.status.StatusSectionPanel;
import com.garvozo.eventstream.designer.ui.view.transform.TransformSectionPanel;
import com.garvozo.eventstream.designer.ui.viewmodel.SectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.TitleInfo;
import com.garvozo.eventstream.designer.ui.viewmodel.Titler;
import com.garvozo.eventstream.designer.ui.viewmodel.buffer.BufferSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.error.ErrorSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.filter.FilterSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.handler.HandlerSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.source.SourceEncoderSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.source.SourceSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.transform.TransformEncoderSectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.transform.TransformSectionPanelViewModel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.designer.gui.util.TooltipUtilities;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.garvozo.ignition.designer.mvvm.View;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Flow;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/** Provides the section content for the selected left tree node. */
public class SectionContentPanel extends JPanel implements View<EventStreamResourceEditorPanelViewModel>, Disposable {

    // maps each section view model type to the factory for its panel
    private static final Map<Class<? extends SectionPanelViewModel>, Function<SectionPanelViewModel, SectionPanel>>
        sectionPanelMap = Map.of(
            BufferSectionPanelViewModel.class, vm -> new BufferSectionPanel((BufferSectionPanelViewModel) vm),
            SourceSectionPanelViewModel.class, vm -> new SourceSectionPanel((SourceSectionPanelViewModel) vm),
            SourceEncoderSectionPanelViewModel.class, vm -> new EncoderPanel((SourceEncoderSectionPanelViewModel) vm),
            FilterSectionPanelViewModel.class, vm -> new FilterSectionPanel((FilterSectionPanelViewModel) vm),
            TransformSectionPanelViewModel.class, vm -> new TransformSectionPanel((TransformSectionPanelViewModel) vm),
            TransformEncoderSectionPanelViewModel.class, vm -> new EncoderPanel((TransformEncoderSectionPanelViewModel) vm),
            HandlerSectionPanelViewModel.class, vm -> new HandlerSectionPanel((HandlerSectionPanelViewModel) vm),
            StatusSectionPanelViewModel.class, vm -> new StatusSectionPanel((StatusSectionPanelViewModel) vm),
            ErrorSectionPanelViewModel.class, vm -> new ErrorSectionPanel((ErrorSectionPanelViewModel) vm)
        );
    /**
     * This is the cache of built panels keyed by view model. Entries are only added, never
     * removed, until dispose clears the map.
     */
    private final HashMap<SectionPanelViewModel, SectionPanel> sectionHashMap = new HashMap<>();
    private final JLabel sectionTitle = createTitleLabel();
    private final JLabel sectionTitleInfoIcon = new JLabel();
    private final HolderPanel<SectionPanel> holderPanel = new HolderPanel<>();
    /**
     * Holds the subscription to the current Titler's title stream so that the next selection can
     * cancel it; it stays null while the shown section has no title stream.
     */
    private Flow.Subscription activeTitleSubscription;
    /**
     * A single icon instance, which is reattached whenever a Titler section is shown because the
     * other title path removes it.
     */
    private final Icon icon =  VectorIcons.get("about", new Color(0x4A5D6D));

    /** Constructs a new instance. */
    public SectionContentPanel() {
        // Set up the Title Icon
        sectionTitleInfoIcon.setIcon(icon);
        sectionTitleInfoIcon.setText("");
        // Add the title to the panel
        var sectionTitlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        sectionTitlePanel.add(sectionTitle);
        sectionTitlePanel.add(sectionTitleInfoIcon);

        // The layout has one growing column; the second row grows, so the holder takes all the
        // height below the title row.
        setLayout(new MigLayout("ins 0, wrap", "[grow]", "[][grow]"));
        add(sectionTitlePanel, "grow");
        add(holderPanel, "grow");
    }

    private JLabel createTitleLabel() {
        // This placeholder text is shown until the first selection sets a real title.
        JLabel label = new JLabel("<title>");
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    /**
     * Every emission of the selected section, including null, goes to showSectionPanel; the handle
     * given to the first callback is not kept.
     */
    @Override
    public void bindUI(EventStreamResourceEditorPanelViewModel vm) {
        // show the panel of the selected section whenever the selection changes
        vm.selectedSection().subscribe(PropertySubscriber.create(sub -> {}, this::showSectionPanel));
    }

    private void showSectionPanel(SectionPanelViewModel vm) {
        // The title is updated before the panel lookup. A null view model skips the lookup
        // entirely, so the holder receives null.
        setSectionTitle(vm);
        // computeIfAbsent builds a panel only the first time a given view model is seen; selecting
        // that view model again returns the cached panel with its state.
        SectionPanel panel = vm == null ? null : sectionHashMap.computeIfAbsent(vm, SectionContentPanel::createSectionPanel);

        holderPanel.setComponent(panel);
    }

    private static SectionPanel createSectionPanel(SectionPanelViewModel vm) {
        // The lookup uses the exact runtime class, so a subclass of a mapped view model, or any
        // unmapped type, gets a new EmptySectionPanel. For example, both
        // TransformEncoderSectionPanelViewModel and SourceEncoderSectionPanelViewModel map to an
        // EncoderPanel.
        return sectionPanelMap.getOrDefault(
            vm.getClass(),
            viewModel -> new EmptySectionPanel()
        ).apply(vm);
    }

    private void setSectionTitle(SectionPanelViewModel vm) {
        // Cancelling first stops the previous section's title stream from overwriting the title of
        // the section now being shown.
        if (activeTitleSubscription != null) {
            activeTitleSubscription.cancel();
            activeTitleSubscription = null;
        }

        // For a Titler, the first callback stores the new subscription so it can be cancelled
        // later, and each emitted TitleInfo is passed to setSectionTitle(TitleInfo).
        if (vm instanceof Titler titler) {
            sectionTitleInfoIcon.setIcon(icon);
            titler.title().subscribe(PropertySubscriber.create(sub -> activeTitleSubscription = sub, this::setSectionTitle));
        } else {
            // Without a title stream, the title is just the section's name with a null
            // description, so setSectionTitle(TitleInfo) hides the icon. A null selection yields
            // an empty title.
            sectionTitleInfoIcon.setIcon(null);
            sectionTitleInfoIcon.setToolTipText(null);
            String name = vm == null ? "" : vm.getName();
            setSectionTitle(new TitleInfo(name, null));
        }
    }

    private void setSectionTitle(TitleInfo info) {
        sectionTitle.setText(info.name());
        // A null description hides the icon and clears its tooltip; any other description shows
        // the icon and uses the description as its tooltip.
        if (info.description() == null) {
            sectionTitleInfoIcon.setVisible(false);
            sectionTitleInfoIcon.setToolTipText(null);
        } else {
            sectionTitleInfoIcon.setVisible(true);
            TooltipUtilities.setTooltip(sectionTitleInfoIcon, info.description(), 350);
        }

    }

    public void dispose() {
        // clean up all section panels
        for (SectionPanel section : sectionHashMap.values()) {  section.dispose(); }
        sectionHashMap.clear();
        holderPanel.removeAll();
        removeAll();
    }
}
