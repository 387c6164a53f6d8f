// Stand-in for the host platform's DesignerContext: what a module sees of the running designer.
// A start program implements it for the project it opens.
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.awt.Frame;

public interface DesignerContext {

    /**
     * The designer's main window, parent of its dialogs.
     */
    Frame getFrame();

    DesignableProject getProject();

    default String getProjectName() {
        return getProject().getName();
    }

    ScriptManager getScriptManager();

    FunctionFactory getExpressionFunctionFactory();

    TagManager getTagManager();

    /**
     * The hook of the module with the id, or null when no such module runs.
     */
    Object getModule(String moduleId);

    /**
     * Shows the workspace among the designer's workspaces.
     */
    void registerResourceWorkspace(TabbedResourceWorkspace workspace);
}
