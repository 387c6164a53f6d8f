package com.garvozo.eventstream.designer.ui.view.encoder;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.eventstream.designer.ui.view.SectionPanel;
import com.garvozo.eventstream.designer.ui.viewmodel.encoder.EncoderPanelViewModel;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.designer.gui.TableUtilities;
import com.garvozo.ignition.designer.gui.cellrenderer.ComboBoxListCellRenderer;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.AbstractBindableTableModel;
import com.garvozo.ignition.designer.mvvm.binders.swing.BindableTable;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;

import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * Encoder section, for both the source and the transform encoder: a combo of the gateway's
 * encoders and a table of the chosen encoder's properties, all bound to one view model. Both are
 * editable only while the view model is enabled.
 */
public class EncoderPanel extends SectionPanel implements View<EncoderPanelViewModel> {

    private final JComboBox<EventStreamEncoder.Descriptor> encoderComponent = createEncoderComponent();
    private final PropertyTableModel propertyTableModel = new PropertyTableModel();
    /**
     * Field order matters: propertyTableModel is assigned first, so the table gets a non-null
     * model.
     */
    private final BindableTable<Map.Entry<String, JsonElement>> propertyTable = createPropertyTable();

    private EncoderPanelViewModel viewModel;

    public EncoderPanel(EncoderPanelViewModel viewModel) {
        initializeUI();
        bindUI(viewModel);
    }

    private void initializeUI() {
        // One growing column: the encoder label and combo, then the properties label and a table
        // that takes the spare height. "wrap 4" keeps each label close to what it names.
        setLayout(new MigLayout("ins 16, gapy 8, fill, wrap 1", "[grow, fill]", "[][][][grow, fill]"));
        add(new JLabel(i18n("EventStreamWorkspace.EncoderPanel.Encoder")), "wrap 4");
        add(encoderComponent);
        add(new JLabel(i18n("EventStreamWorkspace.EncoderPanel.Properties")), "wrap 4");

        JScrollPane scrollPane = new JScrollPane(propertyTable);
        scrollPane.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border));
        add(scrollPane, "height 44:124:null");

        setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border));
    }

    private JComboBox<EventStreamEncoder.Descriptor> createEncoderComponent() {
        JComboBox<EventStreamEncoder.Descriptor> comboBox = new JComboBox<>();
        comboBox.setRenderer(new ComboBoxListCellRenderer<>(EventStreamEncoder.Descriptor.class, EventStreamEncoder.Descriptor::label));
        return comboBox;
    }

    private BindableTable<Map.Entry<String, JsonElement>> createPropertyTable() {
        BindableTable<Map.Entry<String, JsonElement>> table = new BindableTable<>(propertyTableModel);
        TableUtilities.installPlainFontTableHeader(table);
        table.getTableHeader().setReorderingAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowHeight(26);
        return table;
    }

    @Override
    public void bindUI(EncoderPanelViewModel vm) {
        // Every binding made here, and the view model, is released by disposeAndClean(this) in
        // dispose.
        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);
        // The descriptor list is bound before the selection, so the combo holds the descriptors
        // when the selected one arrives.
        SwingBinders.bind(encoderComponent, vm.descriptors(), context);
        SwingBinders.bindSelection(encoderComponent, vm.selectedDescriptor(), vm::setSelectedDescriptor, context);
        SwingBinders.bind(propertyTable, vm.properties(), context);
        SwingBinders.bindEnabled(encoderComponent, vm.enabled(), context);
        SwingBinders.bindEnabled(propertyTable, vm.enabled(), context);
        context.addDisposable(vm);

        viewModel = vm;
    }

    @Override
    public void dispose() {
        BinderContext.disposeAndClean(this);
    }

    /**
     * Rows are the encoder's property entries. Only the value column is editable; an edit replaces
     * the entry's value in place and tells the view model.
     */
    private class PropertyTableModel extends AbstractBindableTableModel<Map.Entry<String, JsonElement>> {

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Property" : "Value";
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Map.Entry<String, JsonElement> entry = getItem(rowIndex);
            if (columnIndex == 0) {
                return entry.getKey();
            }
            JsonElement value = entry.getValue();
            return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            Map.Entry<String, JsonElement> entry = getItem(rowIndex);
            entry.setValue(toJson(entry.getValue(), value == null ? "" : value.toString()));
            fireTableCellUpdated(rowIndex, columnIndex);
            if (viewModel != null) {
                viewModel.propertyUpdated(entry);
            }
        }

        /**
         * A string property stays a string; any other text is read as JSON (a number, true or
         * false, an object), and text that is not JSON becomes a string.
         */
        private JsonElement toJson(JsonElement previous, String text) {
            if (previous != null && previous.isJsonPrimitive() && previous.getAsJsonPrimitive().isString()) {
                return new JsonPrimitive(text);
            }
            try {
                return JsonParser.parseString(text);
            } catch (JsonParseException e) {
                return new JsonPrimitive(text);
            }
        }
    }
}
