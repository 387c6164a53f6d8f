/*
 * Inline, non-modal form for creating an event stream. It has a title, a name field with prompt
 * text, a source list and a create button, all bound to the same view model type the dialog uses.
 * Unlike the dialog, it stays in place after a create. The view model resets its own name and
 * source after each create. dispose releases the bindings, which are stored on the panel itself.
 */
package com.garvozo.eventstream.designer.workspace;

import com.garvozo.eventstream.designer.api.EventStreamDesignDelegateInfo;
import com.garvozo.eventstream.designer.api.source.SourceDesignDelegateInfo;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.cellrenderer.ComboBoxListCellRenderer;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;

import de.javasoft.textfield.JYTextField;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class CreateNewEventStreamPanel extends JPanel implements View<CreateNewEventStreamPanelViewModel> {
    private CreateNewEventStreamPanelViewModel viewModel;

    private final JYTextField nameTextField = new JYTextField();
    private final JComboBox<SourceDesignDelegateInfo> sourceComponent = createSourceComponent();
    private final JButton createButton = createButton();

    /**
     * Builds the layout without bindings, so bindUI must be called before the create button is
     * clicked, because the handler uses the view model that bindUI sets.
     */
    public CreateNewEventStreamPanel() {
        initializeUI();
    }

    public CreateNewEventStreamPanel(CreateNewEventStreamPanelViewModel vm) {
        initializeUI();
        bindUI(vm);
    }

    private void initializeUI() {
        nameTextField.setPromptText(BundleUtil.i18n("EventStreamWorkspace.CreateNewEventStreamPanel.Name.Prompt"));
        setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Border));
        setBackground(IgnitionLookAndFeel.Colors.Base000);
        // A single left-aligned 300lp column centred in the panel. The default gap is zero, so the
        // gaptop values alone set the vertical spacing.
        setLayout(new MigLayout("wrap, alignx center, gap 0lp", "[left, 300lp]", ""));

        JLabel label = new JLabel(BundleUtil.i18n("EventStreamWorkspace.CreateNewEventStreamPanel.Title"));
        // Derives a bold, 13 pt version of the label's current font.
        label.setFont(label.getFont().deriveFont(Font.BOLD, 13f));

        add(label, "center");
        add(nameTextField, "growx, gaptop 20");
        add(new JLabel(BundleUtil.i18n("EventStreamWorkspace.Source.Noun")), "gaptop 10");
        add(sourceComponent, "growx, gaptop 1lp");
        add(createButton, "center, gaptop 20");
    }

    private JComboBox<SourceDesignDelegateInfo> createSourceComponent() {
        JComboBox<SourceDesignDelegateInfo> comboBox = new JComboBox<>();
        comboBox.setRenderer(new ComboBoxListCellRenderer<>(SourceDesignDelegateInfo.class, EventStreamDesignDelegateInfo::getName));
        return comboBox;
    }

    private JButton createButton() {
        JButton button = new JButton(BundleUtil.i18n("Designer.WorkspaceWelcome.Create"));
        button.addActionListener(action -> onCreateButtonClicked());

        return button;
    }

    private void onCreateButtonClicked() {
        // The view model throws IllegalStateException when its create flag is false, that is, when
        // the name is blank or no source is chosen.
        viewModel.create();
    }

    @Override
    public void bindUI(CreateNewEventStreamPanelViewModel vm) {
        // The bindings are kept in a context attached to the panel, which dispose cleans up later.
        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(this);
        SwingBinders.bind(nameTextField, vm.nameField(), vm::setEventStreamName, context);
        SwingBinders.bind(sourceComponent, vm.sources(), context);
        SwingBinders.bindSelection(sourceComponent, vm.selectedSource(), vm::setSource, context);
        SwingBinders.bindEnabled(createButton, vm.createButtonEnabled(), context);

        this.viewModel = vm;
    }

    public void dispose() {
        // Releases every binding made in bindUI.
        BinderContext.disposeAndClean(this);
    }
}
