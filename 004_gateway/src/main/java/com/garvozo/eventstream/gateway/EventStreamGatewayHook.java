/*
 * Wires the event stream module into the gateway lifecycle. setup refuses to run on the edge
 * platform edition, then creates the one GatewayEventStreamManager and adds an Event Streams entry
 * to the web navigation. Later startup, shutdown and license changes are forwarded to that
 * manager. The scripting module, RPC implementation and REST routes all wrap the same manager
 * field, so they rely on setup having assigned it first. The static get finds the registered hook
 * through the module manager so other gateway code can reach that manager.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventStreamModule;
import com.garvozo.eventstream.EventStreamResource;
import com.garvozo.eventstream.gateway.rpc.GatewayEventStreamRpc;
import com.garvozo.eventstream.gateway.scripting.GatewayEventStreamUtilities;
import com.garvozo.eventstream.gateway.web.api.v1.EventStreamRoutes;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import java.util.Optional;

public class EventStreamGatewayHook extends AbstractGatewayModuleHook {

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(EventStreamGatewayHook.class);

    /**
     * Shared by every instance of the hook; built once in the static initializer and handed to the
     * navigation category mounted in setup.
     */
    private static final SystemJsModule jsModule;

    static {
        // Registers the EventStream resource bundle, resolved relative to this class, once per
        // class load.
        BundleUtil.get()
            .addBundle("EventStream", EventStreamGatewayHook.class, "EventStream");

        jsModule = new SystemJsModule(
            EventStreamModule.MODULE_ID,
            "/res/event-stream/js/web-ui/event-streams.js");
    }

    private GatewayEventStreamManager eventStreamManager;
    /**
     * Set only when setup gets past both guards. startup and shutdown return early while it is
     * false, so a hook that is not the registered one never reaches the manager field, which stays
     * null.
     */
    private boolean hasInitialized = false;

    GatewayEventStreamManager getEventStreamManager() {
        return eventStreamManager;
    }

    @Override
    public void setup(GatewayContext context) {

        // On the edge edition setup logs the edition's formatted warning and then throws, so
        // nothing else in setup runs.
        if (PlatformEdition.isEdge()) {
            String moduleName = "Event Stream";
            String warningMessage = PlatformEdition.get()
                .getWarningMessageTemplate()
                .formatted(moduleName);
            LOGGER.warn(warningMessage);
            throw new IllegalStateException(warningMessage);
        }

        // Skips setup if this hook is not the one registered for the module
        GatewayModule module = context.getModuleManager().getModule(EventStreamModule.MODULE_ID);
        // A null module or a different hook object means another instance owns the module;
        // returning here leaves hasInitialized false and eventStreamManager null.
        if (module == null || module.getHook() != this) {
            return;
        }

        hasInitialized = true;

        // Builds the manager with its registries, event bus, executors and scheduler; it does
        // nothing until startup is called.
        eventStreamManager = GatewayEventStreamManager.create(context);

        // Adds an eventStreams category under Services at position 150, mounting the web UI script
        // at /services/event-streams and associating it with the event stream resource type.
        context.getWebResourceManager()
            .getNavigationModel()
            .getServices()
            .addCategory("eventStreams", cat -> cat
                .label("Event Streams")
                .mount("/services/event-streams", "EventStreams", jsModule)
                .position(150)
                .addAssociatedResourceType(EventStreamResource.TYPE));
    }

    @Override
    public void startup(LicenseState activationState) {
        if (!hasInitialized) {
            return;
        }
        // The license state is reduced to a single trial-expired flag before it reaches the
        // manager.
        eventStreamManager.startup(trialExpired(activationState));
    }

    @Override
    public void shutdown() {
        if (!hasInitialized) {
            return;
        }
        eventStreamManager.shutdown();
    }

    @Override
    public void notifyLicenseStateChanged(LicenseState licenseState) {
        // Updates the manager's trial flag, which in turn schedules a state-change task for every
        // known stream.
        eventStreamManager.onLicenseStateChanged(trialExpired(licenseState));
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        // Exposes the manager to scripts as system.eventstream; the utilities receive whatever
        // eventStreamManager holds at this call, so this depends on setup having assigned it.
        manager.addScriptModule("system.eventstream",
            new GatewayEventStreamUtilities(eventStreamManager),
            new PropertiesFileDocProvider());
    }

    @Override
    public Optional<GatewayRpcImplementation> getRpcImplementation() {
        return Optional.of(
            GatewayRpcImplementation.of(
                EventStreamRpc.SERIALIZER,
                new GatewayEventStreamRpc(eventStreamManager)
            )
        );
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        new EventStreamRoutes(eventStreamManager, routes).mount();
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("event-stream");
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    private boolean trialExpired(LicenseState activationState) {
        return activationState.isTrialExpired();
    }

    /**
     * Resolves the hook registered under the module ID and casts it, yielding the instance whose
     * setup created the manager.
     */
    public static EventStreamGatewayHook get(GatewayContext context) {
        return (EventStreamGatewayHook) context.getModuleManager()
            .getModule(EventStreamModule.MODULE_ID)
            .getHook();
    }

}
