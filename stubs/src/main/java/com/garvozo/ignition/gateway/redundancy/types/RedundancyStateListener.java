// Stand-in for the host platform's RedundancyStateListener.
package com.garvozo.ignition.gateway.redundancy.types;

public interface RedundancyStateListener {

    void redundancyStateChanged(RedundancyState newState);

    void redundancyConnStatusChanged(ClusterPeerConnectionStatus status);
}
