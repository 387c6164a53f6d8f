// Stand-in for the host platform's TabbedResourceWorkspace: a workspace for one resource type,
// the project's resources of that type in a folder tree beside a tab per open editor (and a home
// tab). Double-clicking a resource opens it; right-clicking a folder offers the subclass's new
// resource actions; closing a tab commits its editor into the project.
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public abstract class TabbedResourceWorkspace extends JPanel implements Disposable {

    protected final DesignerContext context;
    /**
     * The open editors by the path of their resource, in the order they were opened.
     */
    protected final Map<ResourcePath, ResourceEditor<?>> editors = new LinkedHashMap<>();

    private final ResourceDescriptor descriptor;
    private final ResourceFolderNode rootNode;
    private final DefaultTreeModel treeModel;
    private final JTree tree;
    private final JTabbedPane tabs = new JTabbedPane();
    private final List<TabbedWorkspaceListener> listeners = new CopyOnWriteArrayList<>();
    private ResourcePath committing;
    private boolean homeTabAdded;

    protected TabbedResourceWorkspace(DesignerContext context, ResourceDescriptor descriptor) {
        super(new BorderLayout());
        this.context = context;
        this.descriptor = descriptor;
        rootNode = new ResourceFolderNode(new ResourcePath(descriptor.resourceType(), ""), descriptor.rootFolderText());
        treeModel = new DefaultTreeModel(rootNode);
        tree = new JTree(treeModel);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                          boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                if (value == rootNode) {
                    setIcon(descriptor.rootIcon());
                } else if (value instanceof ResourceFolderNode) {
                    setIcon(UIManager.getIcon(expanded ? "Tree.openIcon" : "Tree.closedIcon"));
                } else if (value instanceof DefaultMutableTreeNode node && node.getUserObject() instanceof ResourcePath path) {
                    setText(path.getName());
                    setIcon(editors.containsKey(path) ? descriptor.openIcon() : descriptor.icon());
                }
                return this;
            }
        });
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                onTreeMouse(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                onTreeMouse(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath treePath = tree.getPathForLocation(e.getX(), e.getY());
                if (e.getClickCount() == 2 && treePath != null
                    && ((DefaultMutableTreeNode) treePath.getLastPathComponent()).getUserObject() instanceof ResourcePath path) {
                    open(path);
                }
            }
        });
        context.getProject().addResourceListener(resource -> SwingUtilities.invokeLater(() -> onResourceChanged(resource)));
        rebuildTree();

        var split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), tabs);
        split.setDividerLocation(220);
        add(split, BorderLayout.CENTER);
    }

    /**
     * Identifies the workspace among the designer's workspaces.
     */
    public abstract String getKey();

    protected abstract ResourceEditor<?> newResourceEditor(ResourcePath path);

    /**
     * Adds the actions that create resources in the folder to the folder's popup menu.
     */
    public void addNewResourceActions(ResourceFolderNode folder, JPopupMenu menu) {
    }

    /**
     * The tab shown first, before any resource is open.
     */
    protected Optional<JComponent> createWorkspaceHomeTab() {
        return Optional.empty();
    }

    public DesignerContext getContext() {
        return context;
    }

    public ResourceFolderNode getRootNode() {
        return rootNode;
    }

    public void addTabbedWorkspaceListener(TabbedWorkspaceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // made once the workspace is shown, when the subclass is fully constructed
        if (!homeTabAdded) {
            homeTabAdded = true;
            createWorkspaceHomeTab().ifPresent(home -> tabs.insertTab("Home", descriptor.rootIcon(), home, null, 0));
        }
    }

    /**
     * Opens the resource's editor in a tab, or selects its tab when it is open.
     */
    public void open(ResourcePath path) {
        ResourceEditor<?> editor = editors.get(path);
        if (editor == null) {
            editor = newResourceEditor(path);
            editors.put(path, editor);
            tabs.addTab(path.getName(), descriptor.openIcon(), editor, path.getFolderPath());
            tabs.setTabComponentAt(tabs.indexOfComponent(editor), tabHeader(path, editor));
            tree.repaint();
        }
        tabs.setSelectedComponent(editor);
    }

    private JComponent tabHeader(ResourcePath path, ResourceEditor<?> editor) {
        var header = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        header.setOpaque(false);
        header.add(new JLabel(path.getName(), descriptor.openIcon(), JLabel.LEFT));
        var close = new JButton("\u00D7");
        close.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        close.setContentAreaFilled(false);
        close.setToolTipText("Close");
        close.addActionListener(e -> close(editor));
        header.add(close);
        return header;
    }

    /**
     * Commits the editor one last time and closes its tab.
     */
    private void close(ResourceEditor<?> editor) {
        listeners.forEach(listener -> listener.editorWillCommit(editor));
        try {
            commit(editor);
        } catch (Exception e) {
            ErrorUtil.showError(e);
            return;
        }
        editors.remove(editor.getResourcePath());
        tabs.remove(editor);
        if (editor instanceof Disposable disposable) {
            disposable.dispose();
        }
        tree.repaint();
    }

    /**
     * Commits every open editor into the project.
     */
    public void commitAll() throws Exception {
        for (ResourceEditor<?> editor : new ArrayList<>(editors.values())) {
            commit(editor);
        }
    }

    private void commit(ResourceEditor<?> editor) throws Exception {
        committing = editor.getResourcePath();
        try {
            editor.commit();
        } finally {
            committing = null;
        }
    }

    private void onResourceChanged(Resource resource) {
        if (!descriptor.resourceType().equals(resource.getResourceType())) {
            return;
        }
        rebuildTree();
        ResourceEditor<?> editor = editors.get(resource.getResourcePath());
        if (editor != null && !resource.getResourcePath().equals(committing)) {
            editor.updateResource(resource);
        }
    }

    private void onTreeMouse(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        TreePath treePath = tree.getPathForLocation(e.getX(), e.getY());
        if (treePath != null && treePath.getLastPathComponent() instanceof ResourceFolderNode folder) {
            var menu = new JPopupMenu();
            addNewResourceActions(folder, menu);
            if (menu.getComponentCount() > 0) {
                menu.show(tree, e.getX(), e.getY());
            }
        }
    }

    /**
     * A folder node for every folder on the resources' paths, and a leaf for each resource.
     */
    private void rebuildTree() {
        rootNode.removeAllChildren();
        Map<String, ResourceFolderNode> folders = new LinkedHashMap<>();
        folders.put("", rootNode);
        context.getProject().getResources(descriptor.resourceType()).stream()
            .sorted(Comparator.comparing(resource -> resource.getResourcePath().getFolderPath()))
            .forEach(resource -> {
                ResourcePath path = resource.getResourcePath();
                ResourceFolderNode parent = folder(folders, path.getParent());
                if (resource.isFolder()) {
                    folder(folders, path);
                } else {
                    parent.add(new DefaultMutableTreeNode(path, false));
                }
            });
        treeModel.reload();
        tree.expandRow(0);
    }

    private static ResourceFolderNode folder(Map<String, ResourceFolderNode> folders, ResourcePath path) {
        ResourceFolderNode node = folders.get(path.getFolderPath());
        if (node == null) {
            node = new ResourceFolderNode(path, path.getName());
            folder(folders, path.getParent()).add(node);
            folders.put(path.getFolderPath(), node);
        }
        return node;
    }

    /**
     * Closes the editor tabs without committing them.
     */
    @Override
    public void dispose() {
        editors.clear();
        tabs.removeAll();
    }
}
