/*
 * Swing form for a tag event source. Three checkboxes choose which tag changes trigger events, a
 * fourth toggles skipping initial values, and a TagPathsEditor holds the watched tag paths as
 * text. Each control is bound to a TagEventSourceEditorViewModel, which owns the state and handles
 * loading and saving JSON; this class only builds the layout and wires the bindings. The
 * constructor builds and binds before initialize is called, so the controls first show the view
 * model's defaults: all triggers on, skip off, no paths.
 */
package com.garvozo.eventstream.designer.sources.tageventsource;

import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.source.SourceEditor;
import com.garvozo.eventstream.designer.sources.tageventsource.tagpathseditor.TagPathsEditor;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class TagEventSourceEditor extends SourceEditor implements View<TagEventSourceEditorViewModel> {

    private final JCheckBox valueTrigger;
    private final JCheckBox qualityTrigger;
    private final JCheckBox timestampTrigger;
    private final JCheckBox skipInitialValues;
    private final TagPathsEditor tagPathComponent;
    /**
     * Created with the editor, so bindUI in the constructor can bind to it before any
     * configuration is loaded.
     */
    private final TagEventSourceEditorViewModel viewModel = new TagEventSourceEditorViewModel();

    public TagEventSourceEditor(EventStreamContext context) {
        valueTrigger = new JCheckBox(BundleUtil.i18n("EventStream.Source.Tag.ValueTrigger"));
        qualityTrigger = new JCheckBox(BundleUtil.i18n("EventStream.Source.Tag.QualityTrigger"));
        timestampTrigger = new JCheckBox(BundleUtil.i18n("EventStream.Source.Tag.TimestampTrigger"));
        skipInitialValues = new JCheckBox(BundleUtil.i18n("EventStream.Source.Tag.SkipInitialValues"));

        // The paths editor needs the designer context rather than the event stream context itself.
        tagPathComponent = new TagPathsEditor(context.designerContext());

        initializeUI();

        bindUI(viewModel);
    }

    private void initializeUI() {
        // Five columns: the three trigger boxes, a growing spacer column, then the skip box. The
        // fourth row, which holds the paths area, is the one that grows vertically.
        var layout = new MigLayout("ins 0, gapx 8, gapy 16, fillx, wrap 5",
                "[][][][grow][]", "[][][][grow][]");
        this.setLayout(layout);

        // Spans all five columns so the label sits alone on its row; wrap 4 sets a 4-pixel gap to
        // the next row instead of gapy 16.
        this.add(new JLabel(BundleUtil.i18n("EventStream.Source.Tag.TriggerLabel")), "span 5, wrap 4");
        this.add(valueTrigger);
        this.add(qualityTrigger);
        this.add(timestampTrigger);
        // Skip 1 leaves the growing fourth column empty, which pushes this checkbox into the far
        // right column.
        this.add(skipInitialValues, "skip 1, wrap 4");
        this.add(new JLabel(BundleUtil.i18n("EventStream.Source.Tag.TagPathsLabel")), "span 5, wrap 4");

        // The paths editor sits inside a scroll pane, so a long path list scrolls instead of
        // enlarging the panel.
        JScrollPane scrollPane = new JScrollPane(tagPathComponent);
        scrollPane.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border));
        scrollPane.setBorder(null);

        this.add(scrollPane, "span 5, grow");
        // Small preferred sizes keep the pane and the editor from demanding space; the grow
        // constraint then stretches the pane over the space the layout has left.
        scrollPane.setPreferredSize(new Dimension(50, 50));
        tagPathComponent.setPreferredSize(new Dimension(50, 50));
    }

    @Override
    public void initialize(EventStreamContext context, JsonObject json) {
        viewModel.initialize(context, json);
    }

    @Override
    public JsonObject getConfig() {
        return viewModel.getConfig();
    }

    @Override
    public void bindUI(TagEventSourceEditorViewModel vm) {
        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);

        // For each checkbox, the model value sets its selected state and user toggles call the
        // matching model setter.
        SwingBinders.bind(valueTrigger, vm.valueTrigger(), vm::setValueTrigger, context);
        SwingBinders.bind(qualityTrigger, vm.qualityTrigger(), vm::setQualityTrigger, context);
        SwingBinders.bind(timestampTrigger, vm.timestampTrigger(), vm::setTimestampTrigger, context);
        SwingBinders.bind(skipInitialValues, vm.skipInitialValues(), vm::setSkipInitialValues,
                context);
        // Unlike the checkboxes, the text area binding also passes onTextStart, and its setter
        // receives the text plus a timestamp; the view model hands both on to its validation
        // processor.
        SwingBinders.bind(tagPathComponent.getPathsTextArea(), vm.tagPaths(), vm::setTagPaths, vm::onTextStart, context);
    }

    @Override
    public void dispose() {
        // Releases the BinderContext created in bindUI.
        BinderContext.disposeAndClean(this);
    }

}
