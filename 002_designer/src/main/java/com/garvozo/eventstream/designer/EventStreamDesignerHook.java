/*
 * Adds the Event Stream module to the Designer. On startup it skips the Edge edition. Otherwise it
 * gets a gateway RPC proxy, builds the designer manager from the source and handler descriptors
 * fetched through it, and registers a resource workspace that uses both plus a new push receiver.
 * The three fields stay null until startup finishes, so shutdown and project save null-check them.
 * Shutdown disposes the workspace before shutting the manager down.
 */
package com.garvozo.eventstream.designer;

import com.garvozo.eventstream.EventStreamModule;
import com.garvozo.eventstream.designer.api.DesignerEventStreamManager;
import com.garvozo.eventstream.designer.workspace.EventStreamWorkspace;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.SaveContext;

import javax.annotation.Nullable;

public class EventStreamDesignerHook extends AbstractDesignerModuleHook {
    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(EventStreamDesignerHook.class);

    static {
        // Runs once when the class loads, before any hook instance exists, and adds the
        // EventStream bundle so BundleUtil lookups can resolve its keys.
        BundleUtil.get()
            .addBundle("EventStream", EventStreamDesignerHook.class, "EventStream");
    }

    /**
     * These three are set only by a startup that gets past the Edge check, and are null before
     * that.
     */
    private DesignerEventStreamManager eventStreamManager;
    private EventStreamWorkspace workspace;
    private EventStreamRpc rpc;

    /**
     * Returns null before startup and on Edge.
     */
    public DesignerEventStreamManager getEventStreamManager() {
        return eventStreamManager;
    }

    public EventStreamRpc getRpc() {
        return rpc;
    }

    public void startup(DesignerContext context, LicenseState activationState) {
        // Returning here leaves rpc, eventStreamManager and workspace null.
        if (PlatformEdition.isEdge()) {
            LOGGER.warnf(PlatformEdition.get().getWarningMessageTemplate(), "Event Stream");
            return;
        }

        // The proxy is created first because the manager's descriptors and the workspace both come
        // from it.
        rpc = GatewayConnection.getRpcInterface(
            EventStreamRpc.SERIALIZER,
            EventStreamModule.MODULE_ID,
            EventStreamRpc.class);
        // The descriptor lists are fetched from the gateway once, here at startup, and passed to
        // the manager.
        eventStreamManager = new DesignerEventStreamManager(
            rpc.getSourceDescriptors(),
            rpc.getHandlerDescriptors());

        // EventStreamPushReceiver.create registers its gateway push listener straight away, so the
        // workspace receives state pushes from this point on.
        workspace = new EventStreamWorkspace(context, eventStreamManager, EventStreamPushReceiver.create(), rpc);
        context.registerResourceWorkspace(workspace);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // The workspace is disposed before the manager it was built on is shut down.
        if (workspace != null) workspace.dispose();
        if (eventStreamManager != null) eventStreamManager.shutdown();
    }

    /**
     * The cast throws ClassCastException if a module of another type is registered under this ID;
     * callers must handle the nullable result.
     */
    public static @Nullable EventStreamDesignerHook get(DesignerContext context) {
        return (EventStreamDesignerHook) context.getModule(EventStreamModule.MODULE_ID);
    }

    /**
     * Commits every open editor's pending changes before the project is written, so unsaved edits
     * are included in the save.
     */
    @Override
    public void notifyProjectSaveStart(SaveContext save) throws Exception {
        // no workspace exists on Edge
        if (workspace != null) workspace.commitAll();
    }
}
