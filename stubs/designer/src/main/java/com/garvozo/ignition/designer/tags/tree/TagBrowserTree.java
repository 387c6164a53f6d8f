// Stand-in for the host platform's TagBrowserTree: the designer's tag providers and their folders
// and tags, browsed through the tag manager as nodes are expanded. Selected paths can be dragged
// out as a NodeListTransferable.
package com.garvozo.ignition.designer.tags.tree;

import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.dnd.NodeListTransferable;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class TagBrowserTree extends JTree {

    private static final String LOADING = "Loading...";

    private final TagManager tagManager;
    private final Set<String> hiddenProviders;
    private final DefaultTreeModel treeModel;

    public static Builder getBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Set<String> hiddenProviders = Set.of();

        /**
         * Nodes show their names only. The stand-in's tree always does.
         */
        public Builder displaySimple() {
            return this;
        }

        public Builder withoutProviders(String... providers) {
            hiddenProviders = Set.of(providers);
            return this;
        }

        public TagBrowserTree build(DesignerContext context) {
            return new TagBrowserTree(context.getTagManager(), hiddenProviders);
        }
    }

    private TagBrowserTree(TagManager tagManager, Set<String> hiddenProviders) {
        this.tagManager = tagManager;
        this.hiddenProviders = hiddenProviders;
        DefaultMutableTreeNode root = browsable(new BasicTagPath(null, List.of()));
        treeModel = new DefaultTreeModel(root, true);
        setModel(treeModel);
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                                   boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                if (((DefaultMutableTreeNode) value).getUserObject() instanceof TagPath path) {
                    setText(path.getLastPathComponent().isEmpty() ? path.getSource() : path.getLastPathComponent());
                }
                return this;
            }
        });
        addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
                load((DefaultMutableTreeNode) event.getPath().getLastPathComponent());
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) {
                // children stay loaded
            }
        });
        setDragEnabled(true);
        setTransferHandler(new TransferHandler() {
            @Override
            public int getSourceActions(JComponent c) {
                return COPY;
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                List<TagPath> paths = getSelectedTagPaths();
                return paths.isEmpty() ? null : new NodeListTransferable(paths);
            }
        });
        load(root);
    }

    private static DefaultMutableTreeNode browsable(TagPath path) {
        var node = new DefaultMutableTreeNode(path, true);
        node.add(new DefaultMutableTreeNode(LOADING, false));
        return node;
    }

    /**
     * Replaces the node's placeholder child with what the tag manager finds under its path; a node
     * with nothing under it becomes a leaf.
     */
    private void load(DefaultMutableTreeNode node) {
        if (node.getChildCount() != 1 || !LOADING.equals(((DefaultMutableTreeNode) node.getFirstChild()).getUserObject())) {
            return;
        }
        TagPath parent = (TagPath) node.getUserObject();
        tagManager.browseAsync(parent).whenComplete((children, error) -> SwingUtilities.invokeLater(() -> {
            node.removeAllChildren();
            if (error != null) {
                node.add(new DefaultMutableTreeNode("Unable to browse: " + error.getMessage(), false));
            } else {
                for (TagPath child : children) {
                    if (parent.getSource() == null && hiddenProviders.contains(child.getSource())) {
                        continue;
                    }
                    node.add(browsable(child));
                }
                node.setAllowsChildren(node.getChildCount() > 0);
            }
            treeModel.nodeStructureChanged(node);
        }));
    }

    /**
     * The tag paths of the selected nodes.
     */
    public List<TagPath> getSelectedTagPaths() {
        List<TagPath> paths = new ArrayList<>();
        TreePath[] selection = getSelectionPaths();
        if (selection != null) {
            for (TreePath treePath : selection) {
                if (((DefaultMutableTreeNode) treePath.getLastPathComponent()).getUserObject() instanceof TagPath path) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }
}
