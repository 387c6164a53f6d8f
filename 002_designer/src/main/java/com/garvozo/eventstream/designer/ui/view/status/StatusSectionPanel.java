/*
 * Lays out the status section: an optional tip above a table of status items, a caption row with
 * the last update label, and an error table below. The constructor builds the components and then
 * binds them. bindUI feeds status items straight into StatusSectionTableModel, passes error items
 * to the error table while resizing its scroll pane, and binds the last update label to the view
 * model. All subscriptions share one BinderContext attached to this panel, and dispose releases
 * it.
 */
package com.garvozo.eventstream.designer.ui.view.status;

import com.garvozo.eventstream.designer.ui.view.SectionPanel;
import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusSectionPanelViewModel;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.InlineTipLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

public class StatusSectionPanel extends SectionPanel implements View<StatusSectionPanelViewModel> {

    /**
     * Text comes from a bundle key. Its "hidemode 3" constraint in the top panel means it takes no
     * space when hidden.
     */
    private final InlineTipLabel tipComponent =
            new InlineTipLabel(BundleUtil.i18n("EventStreamWorkspace.StatusSectionPanel.Tip"));
    private final StatusSectionTableModel tableModel = new StatusSectionTableModel();
    /**
     * Field initializers run in declaration order. createTable passes tableModel to
     * JTable.setModel, which rejects null, so tableModel must be declared above this field.
     */
    private final JTable statusTable = createTable();

    private final StatusSectionErrorTable errorTable = new StatusSectionErrorTable();
    private final JScrollPane errorTableContainer = new JScrollPane(errorTable);
    private final JLabel lastUpdate = new JLabel("");

    public StatusSectionPanel(StatusSectionPanelViewModel viewModel) {
        super();

        initializeUI();
        bindUI(viewModel);
    }

    private void initializeUI() {
        lastUpdate.setToolTipText("The time when last updated");
        lastUpdate.setHorizontalAlignment(JLabel.RIGHT);

        tipComponent.setPreferredSize(new Dimension( 50, 20));

        /* Set up the main items listing */
        JScrollPane statusTablePane = new JScrollPane(statusTable);
        statusTablePane.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border));

        JPanel topPanel = new JPanel(new MigLayout("ins 0, fillx, wrap 1", "[fill, grow]", ""));
        topPanel.add(tipComponent, "hidemode 3");
        topPanel.add(statusTablePane, "grow, push");

        /* Set up the panel component */
        setLayout(new MigLayout("ins 16, gapy 16, fillx, wrap 2", "[][grow, fill]", "[grow][][]"));
        add(topPanel, "grow, push, span 2");

        /* Set up the "Last Update" components */
        add(new JLabel(BundleUtil.i18n("EventStreamWorkspace.StatusSectionPanel.MostRecentError")));
        // "wrap 4" ends the caption row and leaves a 4 pixel gap before the error table row.
        add(lastUpdate, "wrap 4");

        /* Set error table */
        errorTable.setPreferredScrollableViewportSize(null);
        errorTableContainer.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border));
        add(errorTableContainer, "span 2, grow");

        // With the header removed, the error table shows no column header row.
        errorTable.setTableHeader(null);

        setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border));
    }

    private JTable createTable() {
        JTable table = new JTable();
        // A height of 36 leaves room for the renderer's main label and smaller sub label stacked
        // in one cell.
        table.setRowHeight(36);
        table.setShowGrid(true);
        table.setGridColor(IgnitionLookAndFeel.Colors.Border);
        table.setShowVerticalLines(true);
        table.setShowHorizontalLines(true);
        table.setModel(tableModel);
        table.setRowSelectionAllowed(false);
        // Registered for Object, so it handles every column whose class has no closer renderer.
        table.setDefaultRenderer(Object.class, new StatusSectionTableCellRenderer());
        return table;
    }

    @Override
    public void bindUI(StatusSectionPanelViewModel vm) {

        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);

        vm.statusItems().subscribe(PropertySubscriber.create(context, tableModel::setItems));

        vm.errorItems().subscribe(PropertySubscriber.create(context, it -> {
            errorTable.setItems(it);
            
            // size the table to show 5 rows, or a single row when there are no errors
            int rowHeight = errorTable.getRowHeight() + 5; // add an extra 5 for grid lines.
            int displayRowCount = it.isEmpty() ? 1 : 5;

            errorTableContainer.setMinimumSize(new Dimension(0, displayRowCount * rowHeight + 2));
            errorTableContainer.setPreferredSize(new Dimension(0, displayRowCount * rowHeight + 2 + 10));

            // The container's size constraints changed, so layout must be redone for the new
            // height to take effect.
            revalidate();
            repaint();
        }));

        // Bound through the same context, so this binding is released along with the
        // subscriptions.
        SwingBinders.bind(lastUpdate, vm.lastUpdate(), context);
    }

    @Override
    public void dispose() {
        BinderContext.disposeAndClean(this);
    }
}
