/*
 * Provides the designer workspace for event stream resources: it supplies a resource descriptor to
 * the tabbed base workspace, opens an EventStreamResourceEditor for each resource path, and offers
 * creation from both the folder context menu and the home tab. Both creation entry points hand a
 * view model a reference to create, which builds and stores the resource and then schedules open
 * on the Swing event queue. Opening first checks that the source type and every handler type in
 * the stored config are registered, and shows an error instead of opening when any is absent. On
 * dispose, open event stream editors are disposed before the base workspace.
 */
package com.garvozo.eventstream.designer.workspace;

import com.garvozo.eventstream.EventStreamResource;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.designer.EventStreamManager;
import com.garvozo.eventstream.designer.EventStreamPushReceiver;
import com.garvozo.eventstream.designer.EventStreamResourceEditor;
import com.garvozo.eventstream.designer.api.handler.HandlerRegistry;
import com.garvozo.eventstream.designer.api.source.SourceRegistry;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceNamingException;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceDescriptor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedWorkspaceListener;
import com.garvozo.ignition.designer.workspacewelcome.RecentlyModifiedTablePanel;
import com.garvozo.ignition.designer.workspacewelcome.WorkspaceWelcomePanel;

import java.awt.EventQueue;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class EventStreamWorkspace extends TabbedResourceWorkspace {

    private static final String KEY = "event-stream-workspace";
    /**
     * Shared descriptor passed to the base workspace; create reads its scope back, so every
     * resource made here gets the gateway application scope.
     */
    private static final ResourceDescriptor DESCRIPTOR = ResourceDescriptor.builder()
        .resourceType(EventStreamResource.TYPE)
        .rootIcon(InteractiveSvgIcon.createIconAll("/images/svgicons/event-streams.svg"))
        .icon(InteractiveSvgIcon.createIconAll("/images/svgicons/event-stream-resource.svg"))
        .openIcon(InteractiveSvgIcon.createIconAll("/images/svgicons/event-stream-resource-editing.svg"))
        .rootFolderText("Event Streams")
        .nounKey("Workspace.Noun")
        .scope(ApplicationScope.GATEWAY)
        .build();

    /**
     * Source of the source and handler registries that the creation view models use.
     */
    private final EventStreamManager eventStreamManager;
    private final EventStreamPushReceiver receiver;
    private final EventStreamRpc rpc;

    public EventStreamWorkspace(DesignerContext context, EventStreamManager eventStreamManager, EventStreamPushReceiver receiver, EventStreamRpc rpc) {
        super(context, DESCRIPTOR);

        this.eventStreamManager = eventStreamManager;
        this.receiver = receiver;
        this.rpc = rpc;
        // Passes the commit notice on to event stream editors so they can act before the base
        // class commits; editors of any other type are ignored.
        addTabbedWorkspaceListener(new TabbedWorkspaceListener() {
            @Override
            public void editorWillCommit(ResourceEditor editor) {
                if (editor instanceof EventStreamResourceEditor resourceEditor) {
                    resourceEditor.handleEditorWillCommit();
                }
            }
        });
    }

    public EventStreamRpc getRpc() {
        return rpc;
    }

    public EventStreamPushReceiver getPushReceiver() {
        return receiver;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected ResourceEditor newResourceEditor(ResourcePath path) {
        return new EventStreamResourceEditor(this, path);
    }

    @Override
    public void addNewResourceActions(ResourceFolderNode folder, JPopupMenu menu) {
        JMenuItem menuItem = new JMenuItem("New Event Stream...");
        menuItem.setIcon(InteractiveSvgIcon.createIconAll("/images/svgicons/event-stream-resource.svg"));
        // Each click builds a fresh dialog whose view model creates into the folder that was
        // right-clicked, not the workspace root.
        menuItem.addActionListener(e -> {
            var dialog = new CreateNewEventStreamDialog(
                CreateNewEventStreamPanelViewModel.create(this::create, folder, getSourceRegistry()),
                context.getFrame()
            );
            dialog.open();
        });
        menu.add(menuItem);
    }

    private SourceRegistry getSourceRegistry() {
        return eventStreamManager.getSourceRegistry();
    }

    private HandlerRegistry getHandlerRegistry() {
        return eventStreamManager.getHandlerRegistry();
    }

    @Override
    protected Optional<JComponent> createWorkspaceHomeTab() {
        // The home tab offers the same creation view model as the context menu, but rooted at the
        // workspace root node, plus a recently modified list that calls this workspace's open, so
        // the module check also applies to resources opened from it.
        return Optional.of(new WorkspaceWelcomePanel(
                BundleUtil.i18n("EventStreamWorkspace.Welcome.Title"),
                "/app/services/event-streams",
                "https://links.garvozo.com/83-event-streams"
            ) {
                @Override
                protected List<JComponent> createPanels() {
                    return List.of(
                        new CreateNewEventStreamPanel(
                            CreateNewEventStreamPanelViewModel.create(
                                EventStreamWorkspace.this::create,
                                getRootNode(),
                                getSourceRegistry()
                            )
                        ),
                        new RecentlyModifiedTablePanel(
                            EventStreamWorkspace.this.context,
                            EventStreamResource.TYPE,
                            BundleUtil.i18n("EventStreamWorkspace.Welcome.Nouns"),
                            EventStreamWorkspace.this::open
                        )
                    );
                }
            }
        );
    }

    /**
     * Delegates to the base open only when the project holds a resource at the path and all of its
     * source and handler types are registered; a path with no resource is ignored without any
     * message.
     */
    @Override
    public void open(ResourcePath path) {
        Optional<Resource> resource = getContext().getProject().getResource(path);
        if (resource.isPresent()) {
            Resource actualResource = resource.get();
            if (hasAllModules(path, actualResource)) {
                super.open(path);
            }
        }
    }

    /**
     * Besides checking, this sets the workspace name to the resource's name, even when the check
     * then fails. The wording is picked by count: a single missing type "x" yields "Resource
     * '<path>' can not be opened. The following source/handler is missing: x", while two or more
     * use the plural form.
     */
    private boolean hasAllModules(ResourcePath path, Resource resource) {
        setName(resource.getResourceName());
        EventStreamConfig config = EventStreamResource.configFromResource(resource);

        EventStreamManager manager = EventStreamManager.get(getContext());
        Set<String> missingModules = getMissingModuleList(manager, config);
        if (!missingModules.isEmpty()) {
            String missingMessage = missingModules.size() == 1
                ? "The following source/handler is missing: %s"
                : "The following source/handlers are missing: %s";
            // The exception is never thrown; it only carries the message to the error dialog.
            var missing = new IllegalArgumentException(
                String.format("Resource '%s' can not be opened. ", path) +
                    String.format(missingMessage, getMissingModuleString(missingModules))
            );
            ErrorUtil.showError(missing);
            return false;
        }
        return true;
    }

    private static String getMissingModuleString(Set<String> list) {
        return String.join(", ", list);
    }

    /**
     * A type is reported when its registry lookup returns null. Because the result is a set, a
     * handler type used by several handlers is listed once, and the order of the joined message
     * follows HashSet iteration, which is not defined.
     */
    private static Set<String> getMissingModuleList(EventStreamManager manager, EventStreamConfig config) {
        HashSet<String> missingList = new HashSet<>();
        SourceRegistry sourceRegistry = manager.getSourceRegistry();
        if (sourceRegistry.get(config.source().type()) == null) {
            missingList.add(config.source().type());
        }
        HandlerRegistry handlerRegistry = manager.getHandlerRegistry();
        for (HandlerConfig handlerConfig : config.handlers()) {
            if (handlerRegistry.get(handlerConfig.type()) == null) {
                missingList.add(handlerConfig.type());
            }
        }
        return missingList;
    }

    /**
     * Builds the resource at filePath under the chosen folder, with the project's name as its
     * collection name, and writes the config into the builder before build. The open after success
     * and the error dialog on ResourceNamingException are both deferred with invokeLater, so they
     * run on the event dispatch thread after the current event has finished.
     */
    public void create(CreateNewEventStreamPanelViewModel.CreateContext context) {
        Consumer<ResourcePath> onAfterCreate = this::open;

        DesignableProject project = getContext().getProject();

        ResourceFolderNode folder = context.folderNode();
        ResourcePath resourcePath = folder.getResourcePath().getChild(context.filePath());

        int scope = DESCRIPTOR.scope();

        ResourceBuilder builder = Resource.newBuilder();
        builder
            .setResourceCollectionName(project.getName())
            .setResourcePath(resourcePath)
            .setApplicationScope(scope);

        EventStreamResource.configToResource(builder, context.config());

        Resource resource = builder.build();
        try {
            // If this throws, nothing is opened and only the naming error is shown.
            project.createResource(resource);
            EventQueue.invokeLater(() -> onAfterCreate.accept(resourcePath));
        } catch (ResourceNamingException ex) {
            EventQueue.invokeLater(() -> ErrorUtil.showError(ex));
        }
    }

    @Override
    public void dispose() {
        // dispose of the open event stream editors before the workspace goes away
        editors.values().forEach(editor -> {
            if (editor instanceof EventStreamResourceEditor resourceEditor) {
                resourceEditor.dispose();
            }
        });
        super.dispose();
    }
}
