/*
 * Swing form for the four expression settings of a tag handler: tag path, value, quality and
 * timestamp. Each field is an ExpressionValueTextField built from the context's function factory.
 * The fields sit in a two-column MigLayout and are bound both ways to a TagHandlerEditorViewModel,
 * which owns the state. Loading and saving configuration pass straight through to that view model,
 * and dispose releases the bindings made in bindUI.
 */
package com.garvozo.eventstream.designer.handlers.tag;

import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.HandlerEditor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextField;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class TagHandlerEditor extends HandlerEditor implements View<TagHandlerEditorViewModel>{

    private final ExpressionValueTextField tagPath;
    private final ExpressionValueTextField value;
    private final ExpressionValueTextField quality;
    private final ExpressionValueTextField timestamp;
    /**
     * Created with the editor, so the bindings in the constructor attach to it before initialize
     * loads any configuration into it.
     */
    private final TagHandlerEditorViewModel viewModel = new TagHandlerEditorViewModel();


    public TagHandlerEditor(EventStreamContext context) {
        tagPath = new ExpressionValueTextField(context.functionFactory());
        value = new ExpressionValueTextField(context.functionFactory());
        quality = new ExpressionValueTextField(context.functionFactory());
        timestamp = new ExpressionValueTextField(context.functionFactory());

        initializeUI();

        // Binds the fields to this editor's own view model; stored settings reach the fields only
        // later, when initialize pushes them into that model.
        bindUI(viewModel);
    }

    private void initializeUI() {
        // Min:pref:max width of 0:0 lets the grow constraint, not the text content, decide field
        // width, so long expressions do not widen the columns.
        var flexibleWidth = "0:0:null";
        // Both columns share size group "a", so they keep equal widths; wrap 2 makes every two
        // added components fill one row.
        MigLayout layout = new MigLayout("ins 0, gapx 16, gapy 8, fillx, wrap 2","[sg a, grow][sg a, grow]","");
        this.setLayout(layout);

        add(new JLabel(BundleUtil.i18n("EventStream.Handlers.Tag.TagPath.Title")));
        // Wrap 4 ends the label row with a 4-pixel gap instead of the gapy 8 default, so the
        // labels sit close to their fields.
        add(new JLabel(BundleUtil.i18n("EventStream.Handlers.Tag.Value.Title")), "wrap 4");
        add(tagPath, "width "+flexibleWidth+", grow");
        add(value, "width "+flexibleWidth+", grow");
        add(new JLabel(BundleUtil.i18n("EventStream.Handlers.Tag.Quality.Title")));
        add(new JLabel(BundleUtil.i18n("EventStream.Handlers.Tag.Timestamp.Title")), "wrap 4");
        add(quality, "width "+flexibleWidth+", grow");
        add(timestamp, "width "+flexibleWidth+", grow");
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
    public void bindUI(TagHandlerEditorViewModel vm) {
        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);

        // Each bind pairs the model's read-only publisher, which feeds the field, with a setter
        // that carries user edits back into the model.
        SwingBinders.bind(tagPath, vm.tagPath(), vm::setTagPath, context);
        SwingBinders.bind(value, vm.value(), vm::setValue, context);
        SwingBinders.bind(quality, vm.quality(), vm::setQuality, context);
        SwingBinders.bind(timestamp, vm.timestamp(), vm::setTimestamp, context);
    }

    @Override
    public void dispose() {
        // Tears down the BinderContext that bindUI attached to this panel.
        BinderContext.disposeAndClean(this);
    }
}
