// Stand-in for the host platform's RpcException: a failure of an RPC call.
package com.garvozo.ignition.common.rpc;

public class RpcException extends Exception {
}
