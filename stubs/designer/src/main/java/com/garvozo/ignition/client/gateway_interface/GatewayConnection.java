// Stand-in for the host platform's GatewayConnection: the designer's connection to its gateway.
// A start program implements it and hands it to GatewayConnectionManager.setConnection.
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public interface GatewayConnection {

    boolean isConnectionUp();

    boolean isSessionValid();

    /**
     * The gateway side of a module's RPC interface, its calls carried by the serializer.
     */
    <T> T getModuleRpc(ProtoRpcSerializer serializer, String moduleId, Class<T> rpcInterface);

    /**
     * A proxy of the module's RPC interface; each call goes to the connection current at the time
     * of the call.
     */
    static <T> T getRpcInterface(ProtoRpcSerializer serializer, String moduleId, Class<T> rpcInterface) {
        return rpcInterface.cast(Proxy.newProxyInstance(rpcInterface.getClassLoader(), new Class<?>[]{rpcInterface},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return switch (method.getName()) {
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        default -> rpcInterface.getSimpleName() + " of module " + moduleId;
                    };
                }
                GatewayConnection connection = GatewayConnectionManager.getInstance().getConnection();
                if (connection == null) {
                    throw new IllegalStateException("Not connected to a gateway");
                }
                try {
                    return method.invoke(connection.getModuleRpc(serializer, moduleId, rpcInterface), args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }));
    }
}
