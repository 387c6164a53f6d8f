// Stand-in for the host platform's NodeListTransferable: tag paths dragged out of a tag tree, as a
// list of paths (FLAVOR_PATH_LIST) or as text, one path a line.
package com.garvozo.ignition.designer.tags.tree.dnd;

import com.garvozo.ignition.common.tags.model.TagPath;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;
import java.util.stream.Collectors;

public class NodeListTransferable implements Transferable {

    public static final DataFlavor FLAVOR_PATH_LIST =
        new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.List", "Tag paths");

    private final List<TagPath> paths;

    public NodeListTransferable(List<TagPath> paths) {
        this.paths = List.copyOf(paths);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{FLAVOR_PATH_LIST, DataFlavor.stringFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(FLAVOR_PATH_LIST) || flavor.equals(DataFlavor.stringFlavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (flavor.equals(FLAVOR_PATH_LIST)) {
            return paths;
        }
        if (flavor.equals(DataFlavor.stringFlavor)) {
            return paths.stream().map(TagPath::toStringFull).collect(Collectors.joining("\n"));
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
