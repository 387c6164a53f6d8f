/*
 * Swing view for one event stream. The top bar holds the name and state text, enabled/disabled
 * toggles and a test-panel toggle. Under it is a flow strip of sections. The body is a horizontal
 * split, with the handler list and section content beside the test controls, placed above the test
 * results in a vertical split. The constructor lays out all components before bindUI attaches them
 * to the view model. The subscriptions it makes are kept in a BinderContext registered on this
 * panel, and button actions are pushed back to the view model. Dispose tears down child components
 * and that binder context.
 */
package com.garvozo.eventstream.designer;

import com.garvozo.eventstream.designer.ui.view.SectionContentPanel;
import com.garvozo.eventstream.designer.ui.view.handler.HandlerListPanel;
import com.garvozo.eventstream.designer.ui.view.test.TestExecutionPanel;
import com.garvozo.eventstream.designer.ui.view.test.TestResultPanel;
import com.garvozo.eventstream.designer.ui.viewmodel.SectionPanelViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.handler.HandlerSectionPanelViewModel;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.SplitPaneToggleVisibilitySupport;
import com.garvozo.ignition.designer.gui.border.DividerBorder;
import com.garvozo.ignition.designer.gui.flowpane.FlowNavigationPanel;
import com.garvozo.ignition.designer.gui.flowpane.FlowPanel;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.DisposeUtilities;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;

import de.javasoft.syntheticaaddons.ButtonBar;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class EventStreamResourceEditorPanel extends JPanel implements View<EventStreamResourceEditorPanelViewModel>, Disposable {

    /**
     * Each sub-panel is created once with the panel and only bound later, in bindUI.
     */
    private final FlowPanel<SectionPanelViewModel> flowPanel = FlowPanel.create();
    private final HandlerListPanel handlerListComponent = new HandlerListPanel();
    private final InformationSubtextPanel subtextPanel = new InformationSubtextPanel();
    private final SectionContentPanel sectionContentPanel = new SectionContentPanel();
    private final TestExecutionPanel testControlsPanel = new TestExecutionPanel();
    private final TestResultPanel testResultsPanel = new TestResultPanel();

    private final JToggleButton enabledButton = new JToggleButton(
        BundleUtil.i18n("words.enabled"), SvgIconUtil.getIcon("preview", IgnitionLookAndFeel.Colors.IconDefault));
    private final JToggleButton disabledButton = new JToggleButton(
        BundleUtil.i18n("words.disabled"), SvgIconUtil.getIcon("disabled", IgnitionLookAndFeel.Colors.IconDefault));
    /**
     * This button has no text, only an icon; setShowTestButtonSelected sets its tooltip.
     */
    private final JToggleButton showTestPanelToggleButton =
        new JToggleButton("", SvgIconUtil.getIcon("es-show-test-panel", IgnitionLookAndFeel.Colors.IconDefault));

    /**
     * A null view model leaves the layout in place with nothing bound.
     */
    public EventStreamResourceEditorPanel(
            EventStreamResourceEditorPanelViewModel vm) {
        this.initializeUI();

        if (vm != null) {
            bindUI(vm);
        }
    }

    private void initializeUI() {
        // start with these visible.
        this.showTestPanelToggleButton.setSelected(true);

        this.setLayout(new BorderLayout());

        this.add(this.createTopPanel(), BorderLayout.NORTH);
        this.add(this.createContentComponent(), BorderLayout.CENTER);
        // Hidden until handlerListIsVisible reports true.
        handlerListComponent.setVisible(false);
    }

    private JPanel createTopPanel() {
        // One column that fills the width; the first row is 32 px high for the button bar, and the
        // second holds the flow navigation strip.
        var panel =
            new JPanel(new MigLayout("ins 0, fillx, gap 0, wrap 1", "[fill]", "[32][]"));

        panel.add(createButtonPanel());

        var flowNavigationPanel = new FlowNavigationPanel(flowPanel);
        flowNavigationPanel.setBorder(DividerBorder.fromString("tblr v", "tblr 16 0 16 16", "tblr 8 8 8 8"));
        panel.add(flowNavigationPanel);

        return panel;
    }

    private JPanel createButtonPanel() {
        // Both toggles get a plain version of the enabled button's font so they match.
        var font = this.enabledButton.getFont().deriveFont(Font.PLAIN);
        this.enabledButton.setFont(font);
        this.disabledButton.setFont(font);

        ButtonBar enabledButtonBar = new ButtonBar();
        enabledButtonBar.add(this.enabledButton);
        enabledButtonBar.add(this.disabledButton);

        // The group keeps the two toggles mutually exclusive, so bindEnabled selects exactly one
        // by selecting it, without clearing the other.
        ButtonGroup group = new ButtonGroup();
        group.add(this.enabledButton);
        group.add(this.disabledButton);

        ButtonBar controlButtonBar = new ButtonBar();
        controlButtonBar.add(this.showTestPanelToggleButton);

        // Columns: 16 px inset, the subtext spanning a column and a growing column, then the two
        // button bars, then a 16 px inset. There is one 32 px row below an 8 px gap.
        JPanel buttonPanel = new JPanel(new MigLayout("ins 0, fillx, gap 0, gapx 8, wrap", "16[][grow][fill][fill]16", "8[32, fill]"));
        buttonPanel.add(this.subtextPanel, "span 2");
        buttonPanel.add(enabledButtonBar);
        buttonPanel.add(controlButtonBar);
        buttonPanel.setBorder(DividerBorder.fromString("b 0 8"));

        return buttonPanel;
    }

    /**
     * Manages the vertical split built in createContentComponent, whose bottom component, the test
     * results panel, is the side it hides.
     */
    private final SplitPaneToggleVisibilitySupport contentSplitPaneSupport =
        new SplitPaneToggleVisibilitySupport(
            SplitPaneToggleVisibilitySupport.HideOption.RIGHT_OR_BOTTOM,
            true,
            0.75,
            16);

    private JComponent createContentComponent() {
        JComponent layoutComponent = this.createCenterComponent();
        // The top holds the section area and test controls; the bottom holds the test results.
        JSplitPane splitPane = this.contentSplitPaneSupport.initialize(JSplitPane.VERTICAL_SPLIT, layoutComponent,
            this.testResultsPanel, false);
        splitPane.setBorder(new EmptyBorder(16, 16, 16, 16));
        return splitPane;
    }

    /**
     * Manages the horizontal split in createCenterComponent, hiding its right side, the test
     * controls.
     */
    private final SplitPaneToggleVisibilitySupport centerSplitPaneSupport =
        new SplitPaneToggleVisibilitySupport(
            SplitPaneToggleVisibilitySupport.HideOption.RIGHT_OR_BOTTOM,
            true,
            0.95,
            16);

    private JComponent createCenterComponent() {
        JPanel sectionPanel = this.createSectionPanel();

        return this.centerSplitPaneSupport.initialize(
            JSplitPane.HORIZONTAL_SPLIT,
            sectionPanel,
            this.testControlsPanel,
            false);
    }

    private JPanel createSectionPanel() {
        // The first column is fixed at 200 px for the handler list, with a 16 px gap. The content
        // panel spans the two remaining columns. hidemode 3 takes the hidden handler list out of
        // the layout entirely.
        JPanel panel = new JPanel(new MigLayout("ins 0, gapx 0, fill, wrap", "[200:200:200]16[grow][]", "[fill]"));
        panel.add(handlerListComponent, "width 0:null:null, hidemode 3");
        panel.add(sectionContentPanel, "grow, width 0:null:null, span 2");
        return panel;
    }

    /**
     * Shows or hides the test controls and results together through both split supports. The
     * tooltip names the action the next click will take.
     */
    private void setShowTestButtonSelected(boolean isSelected){

                this.showTestPanelToggleButton.setSelected(isSelected);

                if (this.showTestPanelToggleButton.isSelected()) {
                    this.showTestPanelToggleButton.setToolTipText(BundleUtil.i18n(
                        "EventStreamWorkspace.EventStreamResourceEditorPanel.HideTestPanels"));
                    this.centerSplitPaneSupport.showComponent();
                    this.contentSplitPaneSupport.showComponent();
                } else {
                    this.showTestPanelToggleButton.setToolTipText(BundleUtil.i18n(
                        "EventStreamWorkspace.EventStreamResourceEditorPanel.ShowTestPanels"));
                    this.centerSplitPaneSupport.hideComponent();
                    this.contentSplitPaneSupport.hideComponent();
                }
    }

    @Override
    public void bindUI(EventStreamResourceEditorPanelViewModel vm) {
        // The binder context is attached to this panel, and every subscription below registers in
        // it so dispose can release them.
        var context = BinderContext.getIfAbsentCreateThenAddComponent(this);

        vm.eventStreamName().subscribe(PropertySubscriber.create(context, subtextPanel::setTitle));

        // Changes to the view model's testVisible drive the toggle, and the action listener below
        // sends user clicks back to it.
        vm.testVisible().subscribe(PropertySubscriber.create(context, this::setShowTestButtonSelected));

        this.showTestPanelToggleButton.addActionListener(e -> {
            vm.setTestVisible(this.showTestPanelToggleButton.isSelected());
        });

        sectionContentPanel.bindUI(vm);

        // Runs on each section list change and binds the handler list to every handler section
        // found. A list without one leaves the previous binding in place.
        vm.sectionList().subscribe(PropertySubscriber.create(context, sections -> {
            for(var section : sections){
                if(section instanceof HandlerSectionPanelViewModel handlerSection){
                    handlerListComponent.bindUI(handlerSection);
                }
            }
        }));
        vm.handlerListIsVisible().subscribe(PropertySubscriber.create(context, handlerListComponent::setVisible));
        vm.testVisible().subscribe(PropertySubscriber.create(context, this::setShowTestButtonSelected));

        this.showTestPanelToggleButton.addActionListener(e ->
            vm.setTestVisible(showTestPanelToggleButton.isSelected()));

        this.bindEnabled(vm, context);
        this.bindFlowPanel(vm, context);
        this.bindInformationSubtextPanel(vm, context);
        this.sectionContentPanel.bindUI(vm);

        //
        // test actions
        //

        this.testControlsPanel.bindUI(vm.getTestViewModel());
        // Test controls and results share one test view model, so a run started in one shows in
        // the other.
        this.testResultsPanel.bindUI(vm.getTestViewModel());
    }

    private void bindFlowPanel(EventStreamResourceEditorPanelViewModel vm, BinderContext context) {
            // The flow strip gets one cell per section via createFlowCell. Its selection is
            // two-way: the view model's selectedSection drives it, and clicks call
            // setSelectedSection.
            SwingBinders.bind(flowPanel, vm.sectionList(),
                SectionPanelViewModel::createFlowCell, context);
            SwingBinders.bindSelection(flowPanel, vm.selectedSection(),
                vm::setSelectedSection, context);
    }

    private void bindEnabled(EventStreamResourceEditorPanelViewModel vm, BinderContext context) {
        vm.enabled().subscribe(PropertySubscriber.create(context, enabled -> {
            // Boolean.TRUE.equals treats a null value as disabled.
            if (Boolean.TRUE.equals(enabled)) {
                this.enabledButton.setSelected(true);
            } else {
                this.disabledButton.setSelected(true);
            }
        }));

        this.enabledButton.addActionListener(e -> {
            vm.setEnabled(true);
        });

        this.disabledButton.addActionListener(e -> {
            vm.setEnabled(false);
        });

    }

    private void bindInformationSubtextPanel(EventStreamResourceEditorPanelViewModel vm, BinderContext context){
        // Each stateInfo update sets both the state and message of the subtext panel.
        vm.stateInfo().subscribe(PropertySubscriber.create(context, it -> subtextPanel.setState(it.state(), it.message())));
    }

    @Override
    public void dispose() {
        // Child components are disposed first, then the binder context registered by bindUI is
        // disposed and removed.
        DisposeUtilities.disposeAll(this);
        BinderContext.disposeAndClean(this);
    }
}
