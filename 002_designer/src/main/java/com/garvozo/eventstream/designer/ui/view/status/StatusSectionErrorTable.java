package com.garvozo.eventstream.designer.ui.view.status;

import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusErrorItem;
import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.designer.gui.TableUtilities;
import com.garvozo.ignition.designer.gui.cellrenderer.StringCellRenderer;
import com.garvozo.ignition.designer.gui.expandabletable.ExpandTextExpandableCellRenderer;
import com.garvozo.ignition.designer.gui.expandabletable.ExpandableTableSupport;
import com.garvozo.ignition.designer.gui.region.CellRegionSupport;

import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * This table lists out the <code>StatusErrorItem</code> elements along with the timestamp and stage name
 * of each error. For rows whose error column contains multiple lines of text,
 * the user has the option to "Expand Row" which allows for multiple rows of text to be displayed
 * instead of truncating with an ellipsis.
 */
class StatusSectionErrorTable extends JTable implements Disposable {

    // the expandable column.
    // the expandable scenario is used when a single entry results in multiple
    // lines of text. Note, this is the index of the column in the table view (not model)
    private static final int EXPANDABLE_COLUMN = 2;

    /**
     * Built at field initialization, so the model exists before the constructor installs it.
     */
    private final StatusSectionErrorTableModel errorTableModel = new StatusSectionErrorTableModel();

    public StatusSectionErrorTable() {
        super();

        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Must come before getColumn(EXPANDABLE_COLUMN). The default JTable model has no columns,
        // so asking for column 2 earlier would fail.
        setModel(errorTableModel);

        ExpandTextExpandableCellRenderer renderer =
                new ExpandTextExpandableCellRenderer(errorTableModel::isExpanded, EXPANDABLE_COLUMN, true);

        // Covers columns 0 and 1, whose class is String. Column 2 reports StatusErrorItem, so it
        // gets the expandable renderer explicitly.
        setDefaultRenderer(String.class, new StringCellRenderer(StringCellRenderer.TextVerticalAlignment.TOP, true));
        getColumnModel().getColumn(EXPANDABLE_COLUMN).setCellRenderer(renderer);
        // Timestamp is fixed at 160px and stage name at 250px. The error column takes whatever
        // width remains.
        TableUtilities.setColumnFixedWidth(this, 0, 160);
        TableUtilities.setColumnFixedWidth(this, 1, 250);

        // install the expandable support.
        ExpandableTableSupport.install(this, errorTableModel, ExpandableTableSupport.ExpandableRendererType.STANDARD, EXPANDABLE_COLUMN );
    }

    public void setItems(List<StatusErrorItem> items) {
        this.errorTableModel.setItems(items);
    }

    @Override
    public void dispose() {
        // uninstall the region support for the table
        CellRegionSupport.uninstall(this);
    }
}
