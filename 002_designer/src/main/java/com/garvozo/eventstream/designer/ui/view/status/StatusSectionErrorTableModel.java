/*
 * Backs the error table with three fixed columns, mapping each column index to a ColumnDefinition
 * by its declared index. Rows come from the parent model's item list through getItem. The
 * timestamp and stage columns return the item's time and stage, and the error column returns the
 * whole StatusErrorItem so its renderer can work with the item together with the expanded state
 * the parent model tracks. Column indexes outside 0 to 2 throw IllegalStateException.
 */
package com.garvozo.eventstream.designer.ui.view.status;

import com.garvozo.eventstream.designer.ui.viewmodel.status.StatusErrorItem;
import com.garvozo.ignition.designer.gui.expandabletable.AbstractExpandableBindableTableModel;
import com.garvozo.ignition.designer.gui.expandabletable.ExpandableTableModel;

import java.util.Arrays;
import java.util.Optional;

/**
 * This is the model to express the contents of the error table including the column names, types, and content.
 * <p>
 * This model uses the expandable table model interface of <code>ExpandableTableModel</code> to manage the expanded
 * state for table rows since the error text could contain multiple lines.
 */
class StatusSectionErrorTableModel extends AbstractExpandableBindableTableModel<StatusErrorItem> implements ExpandableTableModel {

    /**
     * Each constant pairs a column index with its header text. These indexes must match the raw
     * numbers used in getColumnClass and getColumnCount.
     */
    public enum ColumnDefinition {
        TIME_STAMP(0, "Timestamp"),
        STAGE_NAME(1, "Stage Name"),
        ERROR(2, "Error");

        private final int index;
        private final String name;

        ColumnDefinition(int index, String name) {
            this.index = index;
            this.name = name;
        }

        public int index() {
            return index;
        }

        public String columnName() {
            return name;
        }

        /**
         * Searches all constants in turn. An unknown index such as 3 gives an empty result, which
         * the callers turn into an exception.
         */
        static Optional<ColumnDefinition> toColumnDefinition(int index) {
            return Arrays.stream(ColumnDefinition.values()).filter(it -> it.index == index).findFirst();
        }
    }

    public StatusSectionErrorTableModel() {
        super();
    }

    @Override
    public int getColumnCount() {
        // Matches the three ColumnDefinition constants. Adding a column means changing this count,
        // the getValueAt switch and getColumnClass together.
        return 3;
    }

    @Override
    public String getColumnName(int columnIndex) {
        Optional<ColumnDefinition> definition = ColumnDefinition.toColumnDefinition(columnIndex);
        if (definition.isEmpty()) {
            throw new IllegalStateException("Unknown column %d".formatted(columnIndex));
        }

        return definition.get().columnName();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        StatusErrorItem item = getItem(rowIndex);

        Optional<ColumnDefinition> definition = ColumnDefinition.toColumnDefinition(columnIndex);
        if (definition.isEmpty()) {
            throw new IllegalStateException("Unknown column %d".formatted(columnIndex));
        }

        return switch (definition.get()) {
            case TIME_STAMP -> item.getTime();
            case STAGE_NAME ->  item.getStage();
            // Returns the item itself rather than text, which agrees with StatusErrorItem.class in
            // getColumnClass.
            case ERROR -> item;
        };
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Uses raw indexes. Columns 0 and 1 report String so the table's String renderer applies
        // to them.
        return switch (columnIndex) {
            case 0, 1 -> String.class;
            case 2 -> StatusErrorItem.class;
            default -> {
                throw new IllegalStateException("Invalid column index: " + columnIndex);
            }
        };
    }
}
