// Stand-in for the host platform's RpcException: a failure of an RPC call, carrying the gateway's
// message.
package com.garvozo.ignition.common.rpc;

public class RpcException extends Exception {

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
