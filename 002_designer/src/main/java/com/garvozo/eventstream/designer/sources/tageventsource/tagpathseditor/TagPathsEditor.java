/*
 * Builds a panel holding a tag path text pane beside a narrow column of buttons for browsing tags
 * and running diagnostics. Paths reach the pane by typing, by dropping tags through
 * TagDropHandler, or by picking one in a popup tag tree that inserts it at the caret on its own
 * line. The diagnostics button runs DiagnosticsLogic on the pane's current text through the inner
 * Diagnostics action, which uses the context's tag manager.
 */
package com.garvozo.eventstream.designer.sources.tageventsource.tagpathseditor;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.gui.AbstractDiagnosticAction;
import com.garvozo.ignition.designer.gui.OperationPanel;
import com.garvozo.ignition.designer.gui.attributetextpane.AttributeTextPane;
import com.garvozo.ignition.designer.gui.attributetextpane.LineAttributeApplier;
import com.garvozo.ignition.designer.gui.attributetextpane.painters.InfoBoxPainter;
import com.garvozo.ignition.designer.gui.attributetextpane.painters.WavyUnderlinePainter;
import com.garvozo.ignition.designer.gui.util.ComponentPopupSupport;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.TagBrowserTree;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;

import net.miginfocom.swing.MigLayout;

/**
 * Editor for a list of Ignition tag paths, one per line.
 */
public class TagPathsEditor extends JPanel {

    private final DesignerContext context;
    private final AttributeTextPane pathsTextArea;
    /**
     * Created after pathsTextArea because its runs read that pane's text.
     */
    private final Diagnostics checkTags;

    public TagPathsEditor(DesignerContext context) {
        this.context = context;
        pathsTextArea = createPathsComponent();
        checkTags = new Diagnostics(this);

        // Two columns: the text pane grows and the button panel gets a 20-pixel column; wrap 2
        // places both in one row.
        setLayout(new MigLayout("ins 0, gapx 4, fill, wrap 2", "[grow][20]", "[grow]"));

        JScrollPane scrollPane = new JScrollPane(pathsTextArea);
        add(scrollPane, "grow");
        add(createOperationPanel(), "grow");
    }

    private AttributeTextPane createPathsComponent() {
        AttributeTextPane textPane = new AttributeTextPane();
        // These painters draw the wavy underline and info box attributes that ValidationProcessor
        // attaches to each path.
        textPane.addPainter(new WavyUnderlinePainter());
        textPane.addPainter(new InfoBoxPainter(textPane));
        SimpleAttributeSet set = new SimpleAttributeSet();
        // The Base800 underline matches the colour ValidationProcessor uses for unvalidated paths.
        set.addAttribute(WavyUnderlinePainter.class, IgnitionLookAndFeel.Colors.Base800);
        LineAttributeApplier.install(textPane, set);

        textPane.setEnabled(true);
        textPane.setDragEnabled(true);

        // Constructing the DropTarget with the pane registers it as the pane's drop target, so no
        // reference needs to be kept.
        new DropTarget(textPane, DnDConstants.ACTION_COPY_OR_MOVE, new TagDropHandler(textPane));

        return textPane;
    }

    private OperationPanel createOperationPanel() {
        OperationPanel panel = new OperationPanel(List.of(OperationPanel.ButtonType.BROWSE_TAGS, OperationPanel.ButtonType.RUN_DIAGNOSTICS));
        panel.getButton(OperationPanel.ButtonType.BROWSE_TAGS).ifPresent(this::initializeBrowseTagButton);
        panel.getButton(OperationPanel.ButtonType.RUN_DIAGNOSTICS).ifPresent(this::initializeDiagnosticsButton);

        return panel;
    }

    private void initializeBrowseTagButton(JButton button) {
        final var popupSupport = new ComponentPopupSupport<>(
            this::createContentPanel,
            button,
            source -> {
                // The casts rely on the popup content built by createContentPanel, which wraps a
                // TagSelectionTreePanel.
                TagPath path = ((TagSelectionTreePanel) ((ComponentPopupSupport.ContentPanel) source.getContentComponent()).getContent()).getSelectedTagPath();
                if (path != null) {
                    String full = path.toStringFull();
                    try {
                        int caretPosition = pathsTextArea.getCaretPosition();
                        Document document = pathsTextArea.getDocument();
                        Element rootElement = document.getDefaultRootElement();
                        Element lineElement = rootElement.getElement(rootElement.getElementIndex(caretPosition));
                        int lineStart = lineElement.getStartOffset();
                        // When the caret sits inside a line, a newline is inserted first so the
                        // path starts its own line; with the caret at 5 on a line starting at 0,
                        // the line is split at 5. At a line start nothing is added.
                        if (caretPosition > lineStart) {
                            document.insertString(caretPosition, "\n", null);
                        }
                        // The caret is read again instead of reusing caretPosition, so the path
                        // goes wherever the caret sits after the newline insert.
                        document.insertString(pathsTextArea.getCaretPosition(), full, null);
                    } catch (Exception e) {
                        // Insert failures are shown in an error dialog.
                        ErrorUtil.showError(e);
                    }
                }

                return true;
            },
            new Dimension(250, 400),
            ComponentPopupSupport.Orientation.LEFT
        );

        button.setToolTipText(BundleUtil.i18n("Actions.InsertTag.Desc"));
        button.addActionListener(e -> popupSupport.togglePopup());
    }

    private void initializeDiagnosticsButton(JButton button) {
        button.setToolTipText(BundleUtil.i18n("TagChangeEditor.Actions.CheckTags.Desc"));
        // Runs the same Diagnostics action, passing a null event.
        button.addActionListener(e -> checkTags.actionPerformed(null));
    }

    private ComponentPopupSupport.ContentPanel<TagSelectionTreePanel> createContentPanel() {
        ComponentPopupSupport.ContentPanel<TagSelectionTreePanel> panel =
            ComponentPopupSupport.createContentPanel(createTagTreePanel());
        // One column: a label row above the tree, with the tree row taking the remaining height.
        panel.setLayout(new MigLayout(
            "ins 4, gapx 4, wrap 1",
            "[grow]",
            "[][grow]"
        ));
        panel.add(new JLabel(BundleUtil.i18n("TagPathsEditor.SelectTagPath")));
        panel.add(panel.getContent(), "grow");
        return panel;
    }

    private TagSelectionTreePanel createTagTreePanel() {
        // The tree uses the simple display and leaves out the "client" and "system" providers.
        return new TagSelectionTreePanel(context,
            TagBrowserTree.getBuilder().displaySimple()
                .withoutProviders("client", "system")
                .build(context)
        );
    }

    /**
     * Connects AbstractDiagnosticAction to DiagnosticsLogic; each run reads the pane's text at
     * that moment.
     */
    class Diagnostics extends AbstractDiagnosticAction {

        private final DiagnosticsLogic diagnosticsLogic;

        public Diagnostics(Component parent) {
            super(parent);
            this.diagnosticsLogic = new DiagnosticsLogic(context.getTagManager());
        }

        @Override
        protected void runDiagnostics(Callback callback) {
            diagnosticsLogic.runDiagnostics(pathsTextArea.getText(), callback);
        }

    }

    /**
     * Returns the live pane, not its text, so callers work on the same document the editor shows.
     */
    public AttributeTextPane getPathsTextArea() {
        return pathsTextArea;
    }
}
