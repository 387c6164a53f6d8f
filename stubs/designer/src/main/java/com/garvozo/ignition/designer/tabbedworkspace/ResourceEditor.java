// Stand-in for the host platform's ResourceEditor: the editor of one resource in a tabbed
// workspace. On construction it reads the resource and hands the object to init (init is not
// called when reading fails); commit writes the object for saving back into the project.
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.util.Optional;

import javax.swing.JPanel;

public abstract class ResourceEditor<T> extends JPanel {

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(ResourceEditor.class);

    private final TabbedResourceWorkspace workspace;
    private final ResourcePath resourcePath;

    protected ResourceEditor(TabbedResourceWorkspace workspace, ResourcePath resourcePath) {
        this.workspace = workspace;
        this.resourcePath = resourcePath;
        Optional<Resource> resource = workspace.getContext().getProject().getResource(resourcePath);
        if (resource.isPresent()) {
            try {
                init(deserialize(resource.get()));
            } catch (Exception e) {
                LOGGER.error("Unable to read resource " + resourcePath, e);
            }
        }
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    protected abstract void init(T object);

    protected abstract T deserialize(Resource resource) throws Exception;

    protected abstract void serializeResource(ResourceBuilder builder, T object) throws Exception;

    protected abstract T getObjectForSave() throws Exception;

    /**
     * The resource changed in the project other than through this editor.
     */
    public void updateResource(Resource resource) {
    }

    /**
     * The editor is about to be committed for the last time, as its tab closes.
     */
    public void handleEditorWillCommit() {
    }

    /**
     * Writes the object for saving into the project's resource.
     */
    public void commit() throws Exception {
        DesignableProject project = workspace.getContext().getProject();
        T object = getObjectForSave();
        ResourceBuilder builder = project.getResource(resourcePath)
            .map(Resource::toBuilder)
            .orElseGet(() -> Resource.newBuilder()
                .setResourceCollectionName(project.getName())
                .setResourcePath(resourcePath));
        serializeResource(builder, object);
        project.modifyResource(builder.build());
    }
}
