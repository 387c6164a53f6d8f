/*
 * Edits one event stream resource in the workspace. The constructor builds a view model and an
 * editor panel when a config is available, and a warning panel when it is not. Saves read the
 * config from the view model on the event dispatch thread and then reload that config into the
 * view model unless the editor is closing. External resource updates replace the view model's
 * state. Dispose tears down the panel before the view model.
 */
package com.garvozo.eventstream.designer;

import com.garvozo.eventstream.EventStreamResource;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.designer.workspace.EventStreamWorkspace;
import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;

import java.awt.BorderLayout;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

public class EventStreamResourceEditor extends ResourceEditor<EventStreamConfig> implements Disposable {

    private final EventStreamResourceEditorPanelViewModel viewModel;
    private final EventStreamResourceEditorPanel editorPanel;

    private EventStreamConfig config;
    private boolean isClosing;

    public EventStreamResourceEditor(EventStreamWorkspace workspace, ResourcePath path) {
        super(workspace, path);

        setLayout(new BorderLayout());

        // Inside this constructor body nothing else assigns config, so it is non-null only if init
        // ran during the super call. Otherwise viewModel and editorPanel stay null, and
        // updateResource, getConfig and dispose all check for that.
        if (config == null) {
            viewModel = null;
            editorPanel = null;
            this.add(
                EventStreamResourceEditorWarnPanel.create(
                    "Unable to deserialize resource %s".formatted(path.toString())));
        } else {
            viewModel = new EventStreamResourceEditorPanelViewModel();

            // The first overload connects the view model to the designer context, push receiver
            // and RPC. The second then loads the config, so services are in place before any state
            // arrives.
            viewModel.initialize(
                workspace.getContext(),
                getResourcePath(),
                workspace.getPushReceiver(),
                workspace.getRpc());
            viewModel.initialize(config, getResourcePath());

            editorPanel = new EventStreamResourceEditorPanel(viewModel);
            add(editorPanel, BorderLayout.CENTER);
        }
    }

    @Override
    protected void init(EventStreamConfig config) {
        this.config = config;
    }

    @Override
    protected EventStreamConfig deserialize(Resource resource) throws Exception {
        return EventStreamResource.configFromResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, EventStreamConfig config) throws Exception {
        EventStreamResource.configToResource(builder, config);
    }

    @Override
    protected EventStreamConfig getObjectForSave() throws Exception {
        // the view model must be read on the EDT
        if (SwingUtilities.isEventDispatchThread()) {
            return getConfig();
        } else {
            // Off the EDT, the save thread blocks until the EDT has produced the config or failed.
            CompletableFuture<EventStreamConfig> future =
                CompletableFuture.supplyAsync(this::getConfig, SwingUtilities::invokeLater);
            return future.get();
        }
    }

    private EventStreamConfig getConfig() {
        if (editorPanel != null) {
            var configForSaving = viewModel.getObjectForSave();
            // viewModel is the source of truth, but if we are not actively closing we must
            // update the viewModel with any new source info
            if (!isClosing) {
                // Once handleEditorWillCommit has set isClosing, this reload is skipped.
                viewModel.initialize(configForSaving, getResourcePath());
            }
            return configForSaving;
        } else {
            // Warning-panel case: returns whatever init stored, which may be null.
            return config;
        }
    }

    @Override
    public void updateResource(Resource resource) {
        // Warning-panel editors have no view model, so resource updates are ignored.
        if (viewModel == null) {
            return;
        }
        EventStreamConfig updatedConfig = EventStreamResource.configFromResource(resource);
        // Replaces the view model's current state with the incoming resource, discarding unsaved
        // edits in the view.
        viewModel.initialize(updatedConfig, getResourcePath());
    }

    @Override
    public void handleEditorWillCommit() {
        // Read by getConfig so saves made during closing don't reinitialize the view model.
        this.isClosing = true;
    }

    @Override
    public void dispose() {
        // Disposing the panel releases its bindings to the view model.
        if (this.editorPanel != null) {
            this.editorPanel.dispose();
        }

        // the view model is disposed last
        if (viewModel != null) {
            viewModel.dispose();
        }
    }
}
