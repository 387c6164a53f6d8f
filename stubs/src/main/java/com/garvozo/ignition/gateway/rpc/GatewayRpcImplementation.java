// Stand-in for the host platform's GatewayRpcImplementation: a module's RPC handler and the
// serializer that its calls cross. proxy() gives the caller's side: each call's arguments and its
// result travel as the JSON that the serializer makes, as they would between designer and gateway.
package com.garvozo.ignition.gateway.rpc;

import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public record GatewayRpcImplementation(ProtoRpcSerializer serializer, Object handler) {

    public static GatewayRpcImplementation of(ProtoRpcSerializer serializer, Object handler) {
        return new GatewayRpcImplementation(serializer, handler);
    }

    public <T> T proxy(Class<T> rpcInterface) {
        return rpcInterface.cast(Proxy.newProxyInstance(rpcInterface.getClassLoader(), new Class<?>[]{rpcInterface},
            (proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(this, args) : call(method, args)));
    }

    private Object call(Method method, Object[] args) throws Throwable {
        var types = method.getGenericParameterTypes();
        Object[] received = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            received[i] = serializer.fromJson(serializer.toJson(args[i], types[i]), types[i]);
        }
        Object result;
        try {
            result = method.invoke(handler, received);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
        var returnType = method.getGenericReturnType();
        return result == null ? null : serializer.fromJson(serializer.toJson(result, returnType), returnType);
    }
}
