/*
 * Modal dialog that asks for a new event stream's name and source and hands them to the view model
 * to create it. The constructor builds the layout and binds the name field, the source list and
 * the create button's enabled state to the view model. It then maps Escape to close. Create calls
 * the view model and closes. Cancel, Escape and the window close box only close. Closing disposes
 * the dialog: it unbinds the fields, drops the button listeners and the Escape mapping, and
 * empties the content pane, after which the dialog has no content or bindings left.
 */
package com.garvozo.eventstream.designer.workspace;

import com.garvozo.eventstream.designer.api.EventStreamDesignDelegateInfo;
import com.garvozo.eventstream.designer.api.source.SourceDesignDelegateInfo;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.border.DividerBorder;
import com.garvozo.ignition.designer.gui.cellrenderer.ComboBoxListCellRenderer;
import com.garvozo.ignition.designer.mvvm.View;
import com.garvozo.ignition.designer.mvvm.binders.swing.BinderContext;
import com.garvozo.ignition.designer.mvvm.binders.swing.ButtonBinders;
import com.garvozo.ignition.designer.mvvm.binders.swing.SwingBinders;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class CreateNewEventStreamDialog extends JDialog implements View<CreateNewEventStreamPanelViewModel> {
    private final JTextField nameTextField = new JTextField();
    private final JComboBox<SourceDesignDelegateInfo> sourceComponent = createSourceComponent();
    /**
     * Field initializers run before the constructor body, so both buttons and their listeners
     * exist before initializeUI lays them out.
     */
    private final JButton createButton = createCreateButton();
    private final JButton cancelButton = createCancelButton();
    private final Frame frame;

    /**
     * Set at the end of bindUI and used by the create handler, so binding must happen before
     * Create can be pressed.
     */
    private CreateNewEventStreamPanelViewModel viewModel;

    public CreateNewEventStreamDialog(CreateNewEventStreamPanelViewModel vm, Frame parent) {
        super(parent);

        this.frame = parent;
        setTitle(BundleUtil.i18n("EventStreamWorkspace.CreateNewEventStreamDialog.Title"));
        setResizable(false);

        initializeUI();
        bindUI(vm);
        attachInputAndActionMap();
    }

    private void initializeUI() {
        setBackground(IgnitionLookAndFeel.Colors.Base000);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(IgnitionLookAndFeel.Colors.Base000);

        panel.add(createContentPanel(), BorderLayout.NORTH);
        panel.add(createButtonPanel(), BorderLayout.SOUTH);

        setContentPane(panel);
        // Pressing Enter in the dialog fires the create button, which goes through the same
        // handler as a click.
        getRootPane().setDefaultButton(createButton);
    }

    private void attachInputAndActionMap() {
        // WHEN_IN_FOCUSED_WINDOW makes Escape work no matter which component in the dialog has
        // focus.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getRootPane().getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Dialog.close");
        actionMap.put("Dialog.close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
    }

    private void detachInputAndActionMap() {
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getRootPane().getActionMap();

        // Clears both the key binding and the action, undoing attachInputAndActionMap and dropping
        // the anonymous action that refers to this dialog.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), null);
        actionMap.put("Dialog.close", null);
    }

    private JPanel createContentPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(IgnitionLookAndFeel.Colors.Base000);
        // One 320 px column with each component on its own row. The "wrap 4" on each header sets
        // only a 4 px gap below the label, keeping it close to its field.
        panel.setLayout(new MigLayout("ins 16, fill, gapy 8, wrap 1", "[320px]", ""));

        panel.add(HeaderLabel.forKey("words.name"), "wrap 4");
        panel.add(nameTextField, "growx");

        panel.add(HeaderLabel.forKey("EventStreamWorkspace.Source.Noun"), "wrap 4");
        panel.add(sourceComponent, "growx");

        return panel;
    }

    private JPanel createButtonPanel() {
        JPanel panel = new JPanel();
        // Three columns with the first one growing. "skip 1" leaves that column empty, which
        // pushes Cancel and Create to the right edge.
        panel.setLayout(new MigLayout("ins 0, gapx 8, wrap 3", "[grow][][]", ""));

        panel.add(cancelButton, "skip 1");
        panel.add(createButton, "");
        panel.setBackground(IgnitionLookAndFeel.Colors.Base000);
        panel.setBorder(DividerBorder.fromString("t v", "", "tlbr 8"));

        return panel;
    }

    private JComboBox<SourceDesignDelegateInfo> createSourceComponent() {
        JComboBox<SourceDesignDelegateInfo> comboBox = new JComboBox<>();
        // Each source entry is shown by its delegate name.
        comboBox.setRenderer(new ComboBoxListCellRenderer<>(SourceDesignDelegateInfo.class, EventStreamDesignDelegateInfo::getName));
        return comboBox;
    }

    private JButton createCreateButton() {
        JButton button = new JButton(BundleUtil.i18n("Designer.WorkspaceWelcome.Create"));
        button.addActionListener(action -> onCreateButtonClicked());

        return button;
    }

    private JButton createCancelButton() {
        JButton button = new JButton("Cancel");
        button.addActionListener(action -> onCancelButtonClicked());

        return button;
    }

    private void onCancelButtonClicked() {
        close();
    }

    private void onCreateButtonClicked() {
        // If the view model throws because the form is incomplete, close is not reached and the
        // dialog stays open.
        viewModel.create();
        close();
    }

    private void close() {
        setVisible(false);
        dispose();
    }

    public void open() {
        pack();
        // Setting modal before setVisible makes setVisible block the caller until the dialog is
        // hidden.
        setModal(true);
        CommonUI.centerComponent(this, frame);
        setVisible(true);
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // The close box disposes here so the same cleanup runs as for Escape or Cancel; the super
        // call still passes the event on to the window's listeners.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            dispose();
        }

        super.processWindowEvent(e);
    }

    @Override
    public void bindUI(CreateNewEventStreamPanelViewModel vm) {
        // The context is attached to the name field and holds all four bindings, so cleaning that
        // one component in dispose releases every binding.
        BinderContext context = BinderContext.getIfAbsentCreateThenAddComponent(nameTextField);
        SwingBinders.bind(nameTextField, vm.nameField(), vm::setEventStreamName, context);
        SwingBinders.bind(sourceComponent, vm.sources(), context);
        SwingBinders.bindEnabled(createButton, vm.createButtonEnabled(), context);
        SwingBinders.bindSelection(sourceComponent, vm.selectedSource(), vm::setSource, context);

        viewModel = vm;
    }

    @Override
    public void dispose() {
        detachInputAndActionMap();
        // Releases the bindings made in bindUI through the context stored on the name field.
        BinderContext.disposeAndClean(nameTextField);
        ButtonBinders.removeAllActionListeners(createButton, cancelButton);
        getContentPane().removeAll();
        super.dispose();
    }
}
