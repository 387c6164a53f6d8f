// Stand-in for the host platform's Disposable: something that releases what it holds (listeners,
// bindings, timers) when it is no longer needed.
package com.garvozo.ignition.client.util.gui;

public interface Disposable {
    void dispose();
}
