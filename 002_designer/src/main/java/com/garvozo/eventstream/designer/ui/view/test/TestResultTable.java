/*
 * A single-selection JTable of TestResultItem rows backed by TestResultTableModel, with column 1
 * made expandable through ExpandableTableSupport. Prompt, info and warn messages are passed to a
 * lazily created MessageDisplayComponentSupport and painted over the table after the rows. A
 * right-click on an expanded Description cell offers a Copy action that puts the item's expanded
 * text on the system clipboard.
 */
package com.garvozo.eventstream.designer.ui.view.test;

import com.garvozo.ignition.designer.gui.TableUtilities;
import com.garvozo.ignition.designer.gui.cellrenderer.StringCellRenderer;
import com.garvozo.ignition.designer.gui.expandabletable.ExpandableTableSupport;
import com.garvozo.ignition.designer.mvvm.messagedisplay.MessageDisplayComponent;
import com.garvozo.ignition.designer.mvvm.messagedisplay.MessageDisplayComponentSupport;

import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

class TestResultTable extends JTable implements MessageDisplayComponent {
    /**
     * Column 1 is Description, whose value is the whole TestResultItem, so it is the column that
     * expands.
     */
    private static final int EXPANDABLE_COLUMN = 1;
    private final TestResultTableModel tableModel;
    private MessageDisplayComponentSupport support;

    public TestResultTable() {
        tableModel = new TestResultTableModel();
        setFillsViewportHeight(true);
        initializeUI();

        // The Copy menu appears only when all three hold: a right click, on an existing row, in
        // column 1, and that row is currently expanded.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!SwingUtilities.isRightMouseButton(e)) {
                    return;
                }
                int row = rowAtPoint(e.getPoint());
                int column = columnAtPoint(e.getPoint());

                // rowAtPoint gives -1 below the last row; fillsViewportHeight makes that empty
                // area part of the table, so the check matters.
                if (row < 0) {
                    return;
                }

                if (column != EXPANDABLE_COLUMN) {
                    return;
                }

                if (!tableModel.isExpanded(row)) {
                    return;
                }

                JPopupMenu menu = new JPopupMenu();
                menu.add(new JMenuItem(new AbstractAction("Copy") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The row index is captured when the menu opens, and the item is looked up
                        // only when Copy is chosen.
                        TestResultItem item = tableModel.getItem(row);
                        StringSelection stringSelection = new StringSelection(item.expandableState()
                            .expandedText());
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        // No clipboard owner is passed, so nothing is notified when other content
                        // replaces this text.
                        clipboard.setContents(stringSelection, null);
                    }
                }));
                menu.show(TestResultTable.this, e.getX(), e.getY());
            }
        });
    }

    /**
     * The support object is created on first use, because paintComponent and the message setters
     * may be the first to need it.
     */
    private MessageDisplayComponentSupport getMessageDisplayComponentSupport() {
        if (support == null) {
            support = new MessageDisplayComponentSupport(this);
        }
        return support;
    }

    private void initializeUI() {
        setModel(tableModel);

        setColumnSelectionAllowed(false);
        getTableHeader().setReorderingAllowed(false);

        // String cells align to the top, so a short Name cell stays level with the first line of
        // an expanded Description cell.
        setDefaultRenderer(String.class, new StringCellRenderer(StringCellRenderer.TextVerticalAlignment.TOP));
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableUtilities.installPlainFontTableHeader(this);
        // Column 0 (Name) is pinned at 200px, which leaves the remaining width to the expandable
        // Description column.
        TableUtilities.setColumnFixedWidth(this, 0, 200);
        // Collapsed cells in column 1 render the item's title text.
        ExpandableTableSupport.install(this, tableModel,
                ExpandableTableSupport.ExpandableRendererType.TITLE_TEXT, EXPANDABLE_COLUMN);
    }

    @Override
    public void setPrompt(String prompt) {
        getMessageDisplayComponentSupport().setPromptText(prompt);
    }

    @Override
    public void setInfo(String info) {
        getMessageDisplayComponentSupport().setInfoText(info);
    }

    @Override
    public void setWarn(String warn) {
        getMessageDisplayComponentSupport().setWarnText(warn);
    }

    @Override
    public void clearAlerts() {
        getMessageDisplayComponentSupport().clearAlert();
    }


    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The overlay is painted after super, so the message text draws on top of the rows.
        getMessageDisplayComponentSupport().paintTextOverlay(g);
    }

    public void setDiagnostics(List<TestResultItem> diagnostics) {
        tableModel.setItems(diagnostics);
    }
}
