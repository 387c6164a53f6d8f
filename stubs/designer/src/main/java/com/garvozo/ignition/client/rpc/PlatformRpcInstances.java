// Stand-in for the host platform's PlatformRpcInstances: proxies of the platform's own RPC
// interfaces, served by the gateway under the module id "platform".
package com.garvozo.ignition.client.rpc;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.project.ProjectsRpc;
import com.garvozo.ignition.common.rpc.impl.DatasourceRpc;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.user.UserSourceMeta;

import java.util.Collection;

public final class PlatformRpcInstances {

    private static final String MODULE_ID = "platform";

    public static final ProjectsRpc PROJECTS_RPC =
        GatewayConnection.getRpcInterface(ProtoRpcSerializer.DEFAULT_INSTANCE, MODULE_ID, ProjectsRpc.class);
    public static final DatasourceRpc DATASOURCE_RPC =
        GatewayConnection.getRpcInterface(ProtoRpcSerializer.DEFAULT_INSTANCE, MODULE_ID, DatasourceRpc.class);
    public static final UsersRpc USERS_RPC =
        GatewayConnection.getRpcInterface(ProtoRpcSerializer.DEFAULT_INSTANCE, MODULE_ID, UsersRpc.class);

    /**
     * The gateway's user sources.
     */
    public interface UsersRpc {
        Collection<UserSourceMeta> getUserSources();
    }

    private PlatformRpcInstances() {
    }
}
