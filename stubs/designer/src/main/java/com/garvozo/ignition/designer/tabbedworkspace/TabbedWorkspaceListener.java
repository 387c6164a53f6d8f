// Stand-in for the host platform's TabbedWorkspaceListener: told of what happens to a tabbed
// workspace's editors.
package com.garvozo.ignition.designer.tabbedworkspace;

public interface TabbedWorkspaceListener {

    /**
     * An editor's tab is closing and the editor is about to be committed for the last time.
     */
    default void editorWillCommit(ResourceEditor<?> editor) {
    }
}
