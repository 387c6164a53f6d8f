/*
 * Builds the designer section for editing an optional transform script and keeps it in sync with a
 * TransformSectionPanelViewModel. The constructor lays out a checkbox, a script editor and a
 * compilation result bar, then binds them to the view model. Binding ties the checkbox and script
 * to the model both ways, enables the editor only while the transform is enabled, and mirrors the
 * compilation state and message into the result bar. Disposing the panel releases the binder
 * context that holds these subscriptions and the view model.
 */
package com.garvozo.eventstream.designer.ui.view.transform;

import static com.garvozo.ignition.designer.ext.StringsKt.i18n;

import com.garvozo.eventstream.designer.EventStreamUtils;
import com.garvozo.eventstream.designer.ui.view.SectionPanel;
import com.garvozo.eventstream.designer.ui.viewmodel.transform.TransformSectionPanelViewModel;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.designer.gui.ResultDisplayBar;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.mvvm.PropertySubscriber;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;

import javax.swing.JCheckBox;

public class TransformSectionPanel extends SectionPanel implements View<TransformSectionPanelViewModel> {

    private final JCheckBox enableTransform = new JCheckBox(i18n("EventStreamWorkspace.TransformSectionPanel.EnableTransform"));

    /**
     * Field initializers run before the constructor body, so the editor already carries its
     * descriptor when initializeUI places it.
     */
    private final ExtensionFunctionPanel codeEditor = createCodeEditor();

    private final ResultDisplayBar compilationResultDisplayBar = new ResultDisplayBar();

    public TransformSectionPanel(TransformSectionPanelViewModel viewModel) {
        // Layout must come before binding so that the components exist in the panel that
        // BinderContext attaches to.
        initializeUI();

        bindUI(viewModel);

        compilationResultDisplayBar.setTitle(i18n("EventStreamWorkspace.TransformSectionPanel.CompilationResultDisplayBar.Title"));
    }

    private void initializeUI() {
        EventStreamUtils.initializeCodeEditorSectionPanel(this, enableTransform, codeEditor, compilationResultDisplayBar);
    }

    private ExtensionFunctionPanel createCodeEditor() {
        var editor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
        editor.setScriptHeaderFont(ExtensionFunctionPanel.SCRIPT_HEADER_FONT);
        // The descriptor gives the editor the function header and parameter hints shown to the
        // user.
        editor.setDescriptor(buildDescriptor());
        return editor;
    }

    /**
     * Describes a function named transform taking event and state, where state is typed as a
     * dictionary whose lastEvent entry is a string.
     */
    private ExtensionFunctionDescriptor buildDescriptor() {
        return new ExtensionFunctionDescriptor.Builder("transform")
            .description(i18n("EventStreamWorkspace.TransformSectionPanel.CodeEditor.Description"))
            .param("event", i18n("EventStreamWorkspace.TransformSectionPanel.CodeEditor.Parameter.Event.Description"))
            .param("state", i18n("EventStreamWorkspace.TransformSectionPanel.CodeEditor.Parameter.State.Description"), TypeDescriptor.Dictionary.toBuilder()
                .addItem("lastEvent", "Last event seen by filter", () -> TypeDescriptor.String)
                .build())
            .build();
    }

    @Override
    public void bindUI(TransformSectionPanelViewModel vm) {
        // Reuses the context already on this panel or creates and attaches one; every subscription
        // below is registered on it.
        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);

        SwingBinders.bind(enableTransform, vm.enabled(), vm::setEnabled, context);
        SwingBinders.bind(codeEditor, vm.userCode(), vm::setUserCode, context);

        // The editor follows the enabled flag, so unchecking the box greys out the script without
        // clearing it.
        SwingBinders.bindEnabled(codeEditor, vm.enabled(), context);

        vm.compilationState().subscribe(
            PropertySubscriber.create(
                context,
                state -> {
                    // Each view model compilation state maps one to one onto the display bar state
                    // of the same name.
                    switch (state) {
                        case SUCCESS -> compilationResultDisplayBar.setState(ResultDisplayBar.State.SUCCESS);
                        case ERROR -> compilationResultDisplayBar.setState(ResultDisplayBar.State.ERROR);
                        case INITIAL -> compilationResultDisplayBar.setState(ResultDisplayBar.State.INITIAL);
                        // Any state not listed above fails loudly rather than leaving the bar
                        // showing a stale state.
                        default -> throw new IllegalStateException("Invalid state: " + state);
                    }
                }
            )
        );
        vm.compilationResultMessage().subscribe(
            PropertySubscriber.create(
                context,
                compilationResultDisplayBar::setMessage
            )
        );
        // Adding the view model to the context ties its disposal to the panel's dispose call.
        context.addDisposable(vm);
    }

    @Override
    public void dispose() {
        // Disposes the context that bindUI attached to this panel, ending its subscriptions and
        // the view model added to it.
        BinderContext.disposeAndClean(this);
    }

}
