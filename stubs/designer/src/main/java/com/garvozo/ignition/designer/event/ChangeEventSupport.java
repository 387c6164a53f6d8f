// Stand-in for the host platform's ChangeEventSupport: ChangeListeners that a source notifies.
package com.garvozo.ignition.designer.event;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ChangeEventSupport<S> extends EventSupport<S, ChangeListener> {

    public ChangeEventSupport(S source) {
        super(source, ChangeListener.class);
    }

    public void fireChange() {
        ChangeEvent event = new ChangeEvent(getSource());
        notifyListeners(listener -> listener.stateChanged(event));
    }
}
