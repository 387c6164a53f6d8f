// Stand-in for the host platform's ResourceFolderNode: a folder in a workspace's resource tree.
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import javax.swing.tree.DefaultMutableTreeNode;

public class ResourceFolderNode extends DefaultMutableTreeNode {

    private final ResourcePath resourcePath;

    public ResourceFolderNode(ResourcePath resourcePath, String text) {
        super(text);
        this.resourcePath = resourcePath;
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }
}
