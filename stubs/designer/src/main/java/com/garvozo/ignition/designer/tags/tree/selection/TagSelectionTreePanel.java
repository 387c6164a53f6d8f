// Stand-in for the host platform's TagSelectionTreePanel: a tag browser tree to pick one tag path
// from.
package com.garvozo.ignition.designer.tags.tree.selection;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.TagBrowserTree;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TagSelectionTreePanel extends JPanel {

    private final TagBrowserTree tree;

    public TagSelectionTreePanel(DesignerContext context, TagBrowserTree tree) {
        super(new BorderLayout());
        this.tree = tree;
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    /**
     * The first selected path, or null.
     */
    public TagPath getSelectedTagPath() {
        var paths = tree.getSelectedTagPaths();
        return paths.isEmpty() ? null : paths.get(0);
    }
}
