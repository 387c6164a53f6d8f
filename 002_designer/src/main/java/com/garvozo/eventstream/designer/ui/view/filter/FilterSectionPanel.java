/*
 * Builds the designer section where a user turns a stream filter on or off and edits its script,
 * and keeps those controls in step with a FilterSectionPanelViewModel. Field initializers create
 * the checkbox, a script editor preconfigured with a "filter" function signature, and a
 * compilation result bar. The constructor then lays them out through a shared helper and binds
 * them. Bindings live in a BinderContext tied to this panel, and dispose tears them down together
 * with the view model.
 */
package com.garvozo.eventstream.designer.ui.view.filter;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.eventstream.designer.EventStreamUtils;
import com.garvozo.eventstream.designer.ui.view.SectionPanel;
import com.garvozo.eventstream.designer.ui.viewmodel.filter.FilterSectionPanelViewModel;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.designer.gui.ResultDisplayBar;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;

import java.util.function.Supplier;

import javax.swing.JCheckBox;

public class FilterSectionPanel extends SectionPanel implements View<FilterSectionPanelViewModel> {

    private final JCheckBox enableComponent =
        new JCheckBox(i18n("EventStreamWorkspace.FilterSectionPanel.EnableFilter"));

    /**
     * Created during field initialization, so createCodeEditor and getHintSupplier run before the
     * constructor body and before any subclass fields are set.
     */
    private final ExtensionFunctionPanel codeEditor = createCodeEditor();

    private final ResultDisplayBar compilationResultDisplayBar = new ResultDisplayBar();

    public FilterSectionPanel(FilterSectionPanelViewModel viewModel) {
        initializeUI();
        // Binding comes after layout so the components are already in place; the title is set last
        // and depends on neither step.
        bindUI(viewModel);

        compilationResultDisplayBar.setTitle(
            i18n("EventStreamWorkspace.FilterSectionPanel.CompilationResultDisplayBar.Title"));
    }

    private void initializeUI() {
        EventStreamUtils.initializeCodeEditorSectionPanel(
            this,
            enableComponent,
            codeEditor,
            compilationResultDisplayBar
        );
    }

    private ExtensionFunctionPanel createCodeEditor() {
        ExtensionFunctionPanel editor = new ExtensionFunctionPanel(getHintSupplier());
        editor.setScriptHeaderFont(ExtensionFunctionPanel.SCRIPT_HEADER_FONT);
        editor.setDescriptor(buildDescriptor());
        return editor;
    }

    /**
     * Overriding this changes the completion hints the editor offers. An override must not read
     * subclass fields, because it runs while this object is still being constructed.
     */
    protected Supplier<PackageTreeNode> getHintSupplier() {
        return ExtensionFunctionPanel.GATEWAY_HINTS;
    }

    /**
     * Declares the script signature shown in the editor: a function named filter taking event and
     * state. State is a dictionary whose lastEvent and lastEmittedEvent entries are both typed as
     * strings.
     */
    private ExtensionFunctionDescriptor buildDescriptor() {
        return new ExtensionFunctionDescriptor.Builder("filter")
            .description(i18n("EventStreamWorkspace.FilterSectionPanel.CodeEditor.Description"))
            .param(
                "event",
                i18n("EventStreamWorkspace.FilterSectionPanel.CodeEditor.Parameter.Event.Description")
            )
            .param(
                "state",
                i18n("EventStreamWorkspace.FilterSectionPanel.CodeEditor.Parameter.State.Description"),
                TypeDescriptor.Dictionary.toBuilder()
                    .addItem(
                        "lastEvent",
                        i18n("EventStreamWorkspace.FilterSectionPanel.CodeEditor.LastEvent.Description"),
                        () -> TypeDescriptor.String
                    ).addItem(
                        "lastEmittedEvent",
                        i18n("EventStreamWorkspace.FilterSectionPanel.CodeEditor.ListEmittedEvent.Description"),
                        () -> TypeDescriptor.String
                    )
                .build()
            )
            .build();
    }

    @Override
    public void bindUI(FilterSectionPanelViewModel vm) {
        // The checkbox and the code are two-way bindings that push edits back through the setters.
        // The editor's enabled flag and the result bar's state and message only follow the view
        // model.
        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);
        SwingBinders.bind(enableComponent, vm.enabled(), vm::setEnabled, context);
        SwingBinders.bindEnabled(codeEditor, vm.enabled(), context);
        SwingBinders.bind(codeEditor, vm.userCode(), vm::setUserCode, context);
        SwingBinders.bindState(compilationResultDisplayBar, vm.compilationState(), context);
        SwingBinders.bindMessage(compilationResultDisplayBar, vm.compilationResultMessage(), context);
        // Registering the view model here means that dispose, through disposeAndClean, also
        // disposes it.
        context.addDisposable(vm);
    }

    @Override
    public void dispose() {
        BinderContext.disposeAndClean(this);
    }
}
