// Stand-in for the host platform's RedundancyManager. The host stand-in is a single node with no
// redundant peer, so it is always active and its state never changes.
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RedundancyManager {

    private final List<RedundancyStateListener> listeners = new CopyOnWriteArrayList<>();

    public boolean isActive() {
        return true;
    }

    public void addRedundancyStateListener(RedundancyStateListener listener) {
        listeners.add(listener);
    }

    public void removeRedundancyStateListener(RedundancyStateListener listener) {
        listeners.remove(listener);
    }
}
