/*
 * Builds the Swing form for running an event stream test: source and encoder pickers, an editor
 * area for config data, a dry-run checkbox and a split button whose popup menu lists stages. The
 * constructor creates every component and only then lays them out. createSplitButton reads the
 * menu field, so menu must be assigned before it. bindUI wires each component to the view model
 * through one BinderContext tied to this panel. dispose tears that context down.
 */
package com.garvozo.eventstream.designer.ui.view.test;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.eventstream.designer.ui.viewmodel.EventStreamTestViewModel;
import com.garvozo.eventstream.designer.ui.viewmodel.EventStreamTestViewModel.EncoderOption;
import com.garvozo.eventstream.designer.ui.viewmodel.EventStreamTestViewModel.SourceOption;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.designer.gui.JSplitButton;
import com.garvozo.ignition.designer.gui.cellrenderer.ComboBoxListCellRenderer;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.DefaultSettings;
import com.jidesoft.editor.language.LanguageSpec;
import com.jidesoft.editor.language.LanguageSpecManager;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class TestExecutionPanel extends JPanel implements View<EventStreamTestViewModel>, Disposable {
    private final JComboBox<SourceOption> sourceOption;
    private final JComboBox<EncoderOption> encoderOption;
    private final HolderPanel<JComponent> editorHolder;
    private final JTextArea textEditor;
    private final CodeEditor jsonEditor;
    private final JCheckBox dryRun;
    private final JPopupMenu menu;
    private final JSplitButton splitButton;

    public TestExecutionPanel() {
        sourceOption = createSourceOptionComponent();
        encoderOption = createEncoderComponent();
        editorHolder = new HolderPanel<>();
        textEditor = new JTextArea();
        jsonEditor = createJsonEditor();
        dryRun = new JCheckBox(i18n("EventStreamWorkspace.TestExecutionPanel.DryRun"));
        menu = new JPopupMenu();
        // menu has to be assigned already, because createSplitButton attaches it as the button's
        // popup; swapping the two assignments would attach null.
        splitButton = createSplitButton();
        initializeUI();
    }

    private void initializeUI() {
        splitButton.setPreferredSize(new Dimension(120, 40));

        // Long config text wraps at the panel edge instead of forcing a horizontal scroll bar.
        textEditor.setLineWrap(true);

        // The scroll pane wraps editorHolder, not a single editor, so whichever editor editorFor
        // places in the holder shares the same scroll pane and border.
        var editorScrollPane = new JScrollPane(editorHolder);
        // This only sets a small starting size; the growing row in the layout below supplies the
        // real height.
        editorHolder.setPreferredSize(new Dimension(100, 100));
        editorScrollPane.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border));


        var panel = new JPanel();
        // There are two columns: the first grows and the second is a fixed 200px that holds the
        // split button. Of the six rows, the fifth (the editor) takes all spare height, and wrap 2
        // starts a new row after two cells unless a cell spans both.
        panel.setLayout(new MigLayout(
                "ins 8, gapy 8, gapx 16, fillx, wrap 2",
                "[grow][200px]",
                "[][][][][grow][]"
        ));
        // Each label spans both columns, and "wrap 4" puts only a 4px gap before the next row so
        // the label sits close to its combo box.
        panel.add(
                new JLabel(i18n("EventStreamWorkspace.TestExecutionPanel.Source")),
                "span 2, wrap 4"
        );
        panel.add(sourceOption, "span 2, growx");

        panel.add(
                new JLabel(i18n("EventStreamWorkspace.TestExecutionPanel.Encoder")),
                "span 2, wrap 4"
        );
        panel.add(encoderOption, "span 2, growx");

        panel.add(editorScrollPane, "span 2, grow");
        // dryRun goes in the growing column and splitButton in the 200px column, so both share the
        // last row.
        panel.add(dryRun, "");
        panel.add(splitButton, "growx");


        panel.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border));

        // The outer layout has one column and two rows: the header, then the bordered form, which
        // takes the remaining height.
        setLayout(new MigLayout("ins 0, gapy 8, wrap 1", "[grow]", "[][grow]"));
        add(HeaderLabel.forKey("EventStreamWorkspace.TestExecutionPanel.Title", HeaderLabel.DEFAULT_FONT));
        add(panel, "grow");
    }


    private JSplitButton createSplitButton() {
        var button = new JSplitButton();
        button.setPopupMenu(menu);
        return button;
    }

    private JComboBox<SourceOption> createSourceOptionComponent() {
        var comboBox = new JComboBox<SourceOption>();
        // The renderer shows each option's getText in the list instead of its toString.
        comboBox.setRenderer(new ComboBoxListCellRenderer<>(SourceOption.class, SourceOption::getText));
        return comboBox;
    }

    private JComboBox<EncoderOption> createEncoderComponent() {
        var comboBox = new JComboBox<EncoderOption>();
        // Encoder entries are shown by their label.
        comboBox.setRenderer(new ComboBoxListCellRenderer<>(EncoderOption.class, EncoderOption::label));
        return comboBox;
    }

    @Override
    public void bindUI(EventStreamTestViewModel vm) {
        // All bindings below register on this one context; dispose later releases it with
        // BinderContext.disposeAndClean(this).
        var context = BinderContext.getIfAbsentCreateThenAddComponent(this);


        // The checkbox mirrors isDryRun, and toggling it calls setIsDryRun.
        SwingBinders.bind(
                dryRun,
                vm.isDryRun(),
                vm::setIsDryRun,
                context
        );
        // The popup menu items come from stageOptions, and picking one calls
        // setSelectedStageOption.
        SwingBinders.bindWithSelection(
                menu,
                vm.stageOptions(),
                vm::setSelectedStageOption,
                context
        );
        // The combo box items come from sourceOptions; the next binding syncs the selected item
        // both ways.
        SwingBinders.bindList(
                sourceOption,
                vm.sourceOptions(),
                context
        );
        SwingBinders.bindSelection(
                sourceOption,
                vm.selectedSourceOption(),
                vm::setSelectedSourceOption,
                context
        );
        // The encoder items and selection follow the same pattern as the source combo box.
        SwingBinders.bindList(
                encoderOption,
                vm.encoderOptions(),
                context
        );
        SwingBinders.bindSelection(
                encoderOption,
                vm.selectedEncoderOption(),
                vm::setSelectedEncoderOption,
                context
        );
        // Both editors bind the same configData, so switching encoder keeps the text. Only the
        // editor chosen by editorFor is shown at a time.
        SwingBinders.bind(
                textEditor,
                vm.configData(),
                vm::setConfigData,
                context
        );
        SwingBinders.bind(
                jsonEditor,
                vm.configData(),
                vm::setConfigData,
                context
        );

        // The holder's content follows the encoder selection through editorFor.
        SwingBinders.bindSelection(
                editorHolder,
                vm.selectedEncoderOption(),
                this::editorFor,
                context
        );
        // The button text shows the getText of the selected stage, so it names the stage that a
        // run will use.
        SwingBinders.bindSelection(
                splitButton,
                vm.selectedStageOption(),
                EventStreamTestViewModel.StageOption::getText,
                context
        );
        // Clicking the button calls onRunClicked on the view model.
        SwingBinders.bind(
                splitButton,
                vm::onRunClicked,
                context
        );
        // The button is enabled only while runEnabled says so.
        SwingBinders.bindEnabled(
                splitButton,
                vm.runEnabled(),
                context
        );
    }


    // The JSON editor is configured with the Java language spec for highlighting
    private CodeEditor createJsonEditor() {
        var codeEditor = new CodeEditor(DefaultSettings.getDefaults());
        LanguageSpec languageSpec = LanguageSpecManager.getInstance().getLanguageSpec("Java");
        languageSpec.configureCodeEditor(codeEditor);
        return codeEditor;
    }


    /**
     * Only JSON_OBJECT gets the code editor. Every other option, including a null selection (the
     * comparison is ==), falls back to textEditor.
     */
    private JComponent editorFor(EncoderOption type) {
        if (type == EncoderOption.JSON_OBJECT) {
            return jsonEditor;
        }
        return textEditor;
    }

    @Override
    public void dispose() {
        // Releases the bindings that bindUI registered on this panel's context.
        BinderContext.disposeAndClean(this);
    }
}
