/*
 * Builds the on-error section and ties it to its view model. The field initializers create the
 * checkbox, the script editor and the result bar. The constructor then hands all three to a shared
 * layout helper, binds them through one BinderContext kept on this panel, and finally titles the
 * bar. The view model's enabled value drives both the checkbox and whether the editor can be
 * edited. The compilation state and message flow one way, from the view model to the bar. dispose
 * releases the context, and with it the view model.
 */
package com.garvozo.eventstream.designer.ui.view.error;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.eventstream.designer.EventStreamUtils;
import com.garvozo.eventstream.designer.ui.view.SectionPanel;
import com.garvozo.eventstream.designer.ui.viewmodel.error.ErrorSectionPanelViewModel;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.designer.gui.ResultDisplayBar;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;

import javax.swing.JCheckBox;

/**
 * On-error section: a checkbox that turns the error handler on, a code editor for the handler
 * script and a bar showing the compilation result, all bound to one view model.
 */
public class ErrorSectionPanel extends SectionPanel implements View<ErrorSectionPanelViewModel> {

    private final JCheckBox enableComponent =
        new JCheckBox(i18n("EventStreamWorkspace.ErrorSectionPanel.EnableErrorHandler"));

    /**
     * Built in a field initializer, before the constructor body runs.
     */
    private final ExtensionFunctionPanel codeEditor = createCodeEditor();

    private final ResultDisplayBar compilationResultDisplayBar = new ResultDisplayBar();

    public ErrorSectionPanel(ErrorSectionPanelViewModel viewModel) {
        initializeUI();
        bindUI(viewModel);

        compilationResultDisplayBar.setTitle(
            i18n("EventStreamWorkspace.ErrorSectionPanel.CompilationResultDisplayBar.Title"));
    }

    private void initializeUI() {
        // The helper receives the checkbox, editor and result bar and does the placing, so this
        // class adds no components itself.
        EventStreamUtils.initializeCodeEditorSectionPanel(
            this,
            enableComponent,
            codeEditor,
            compilationResultDisplayBar
        );
    }

    private ExtensionFunctionPanel createCodeEditor() {
        // Gateway hints are chosen for the editor's code completion, and the descriptor built
        // below supplies the function header it shows.
        ExtensionFunctionPanel editor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
        editor.setScriptHeaderFont(ExtensionFunctionPanel.SCRIPT_HEADER_FONT);
        editor.setDescriptor(buildDescriptor());
        return editor;
    }

    /**
     * Declares the signature onError(event, state) shown in the editor.
     */
    private ExtensionFunctionDescriptor buildDescriptor() {
        // Only "state" declares a type (a dictionary); "event" is given a description but no type.
        return new ExtensionFunctionDescriptor.Builder("onError")
            .description(i18n("EventStreamWorkspace.ErrorSectionPanel.CodeEditor.Description"))
            .param(
                "event",
                i18n("EventStreamWorkspace.ErrorSectionPanel.CodeEditor.Parameter.Event.Description")
            )
            .param(
                "state",
                i18n("EventStreamWorkspace.ErrorSectionPanel.CodeEditor.Parameter.State.Description"),
                TypeDescriptor.Dictionary
            )
            .build();
    }

    @Override
    public void bindUI(ErrorSectionPanelViewModel vm) {
        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);
        // This is a two-way binding: the view model's value checks the box, and a click calls
        // setEnabled. Through the next binding, the same click also enables or disables the
        // editor.
        SwingBinders.bind(enableComponent, vm.enabled(), vm::setEnabled, context);
        // The script can be edited only while the error handler is enabled.
        SwingBinders.bindEnabled(codeEditor, vm.enabled(), context);
        SwingBinders.bind(codeEditor, vm.userCode(), vm::setUserCode, context);
        // No setters are passed here, so the bar only displays the state and message the view
        // model publishes.
        SwingBinders.bindState(compilationResultDisplayBar, vm.compilationState(), context);
        SwingBinders.bindMessage(compilationResultDisplayBar, vm.compilationResultMessage(), context);
        // Registering the view model here means disposing this panel's context also disposes the
        // view model.
        context.addDisposable(vm);
    }

    @Override
    public void dispose() {
        BinderContext.disposeAndClean(this);
    }
}
