// Stand-in for the host platform's AbstractGatewayModuleHook: the calls the gateway makes on a
// module through its life.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;

import java.util.Optional;

public abstract class AbstractGatewayModuleHook {

    public abstract void setup(GatewayContext context);

    public abstract void startup(LicenseState activationState);

    public abstract void shutdown();

    public void notifyLicenseStateChanged(LicenseState licenseState) {
    }

    public void initializeScriptManager(ScriptManager manager) {
    }

    public Optional<GatewayRpcImplementation> getRpcImplementation() {
        return Optional.empty();
    }

    public void mountRouteHandlers(RouteGroup routes) {
    }

    public Optional<String> getMountPathAlias() {
        return Optional.empty();
    }

    public Optional<String> getMountedResourceFolder() {
        return Optional.empty();
    }

    public boolean isMakerEditionCompatible() {
        return false;
    }
}
