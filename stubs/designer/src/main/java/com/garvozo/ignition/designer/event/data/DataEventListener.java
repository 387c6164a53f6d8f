// Stand-in for the host platform's DataEventListener: told of each piece of data a source produces.
package com.garvozo.ignition.designer.event.data;

import java.util.EventListener;

@FunctionalInterface
public interface DataEventListener<S, D> extends EventListener {
    void onData(DataEvent<S, D> event);
}
