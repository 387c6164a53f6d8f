// Stand-in for the host platform's PermissionType: the access a route asks of its caller.
package com.garvozo.ignition.gateway.dataroutes;

public enum PermissionType {
    READ, WRITE
}
