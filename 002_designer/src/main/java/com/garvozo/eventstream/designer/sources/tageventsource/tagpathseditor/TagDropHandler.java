/*
 * Accepts drags that carry a tag path list and appends each dropped path to the end of a text
 * pane, one per line. The drag callbacks only accept or reject by data flavor. drop hands the
 * transferable to importDrop, and its success is reported back to the drag source.
 */
package com.garvozo.eventstream.designer.sources.tageventsource.tagpathseditor;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.designer.tags.tree.dnd.NodeListTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.Document;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides the behaviour to handle tags being dropped into a target JTextPane.
 */
class TagDropHandler implements DropTargetListener {

    private final JTextPane pathsTextArea;

    public TagDropHandler(JTextPane pathsComponent) {
        pathsTextArea = pathsComponent;
    }

    @SuppressWarnings("unchecked")
    public boolean importDrop(Transferable t) {
        // Disabled panes and other data types are refused before any transfer data is read.
        if (!pathsTextArea.isEnabled() || !t.isDataFlavorSupported(NodeListTransferable.FLAVOR_PATH_LIST)) {
            return false;
        }

        try {
            List<BasicTagPath> list = (List<BasicTagPath>) t.getTransferData(NodeListTransferable.FLAVOR_PATH_LIST);
            for (TagPath path : list) {
                Document document = pathsTextArea.getDocument();
                // Checked on every iteration, so dropping A and B on an empty pane gives "A\nB":
                // the first insert makes the pane non-blank.
                if (StringUtils.isBlank(pathsTextArea.getText())) {
                    document.insertString(document.getLength(), path.toString(), null);
                } else {
                    document.insertString(document.getLength(), "\n" + path, null);
                }
            }
        } catch (Exception e) {
            // Any failure, including a document insert error, is shown to the user and reported as
            // an incomplete drop; paths inserted before it stay.
            ErrorUtil.showError(e);
            return false;
        }
        return true;
    }

    public boolean acceptable(DataFlavor[] flavors) {
        for (DataFlavor f : flavors) {
            // Matches the flavor constant by identity, not by equals.
            if (f == NodeListTransferable.FLAVOR_PATH_LIST) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        // Only copy is offered while dragging, though drop accepts copy or move.
        if (acceptable(dtde.getCurrentDataFlavors())) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
            dtde.rejectDrag();
        }
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        if (acceptable(dtde.getCurrentDataFlavors())) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
            dtde.rejectDrag();
        }
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
        if (acceptable(dtde.getCurrentDataFlavors())) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
            dtde.rejectDrag();
        }
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
        // no op
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        if (acceptable(dtde.getCurrentDataFlavors())) {
            dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            boolean dropIsComplete = importDrop(dtde.getTransferable());
            dtde.dropComplete(dropIsComplete);
        } else {
            dtde.rejectDrop();
        }
    }
}
