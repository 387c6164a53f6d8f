// Stand-in for the host platform's ClusterPeerConnectionStatus: whether the redundant peer is
// connected.
package com.garvozo.ignition.gateway.redundancy.types;

public enum ClusterPeerConnectionStatus {
    CONNECTED, DISCONNECTED
}
