// Stand-in for the host platform's GatewayModule: a module installed in the gateway, with its hook.
package com.garvozo.ignition.gateway.model;

public record GatewayModule(String id, AbstractGatewayModuleHook hook) {

    public AbstractGatewayModuleHook getHook() {
        return hook;
    }
}
