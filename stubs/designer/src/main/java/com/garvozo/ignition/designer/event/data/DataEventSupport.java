// Stand-in for the host platform's DataEventSupport: the data listeners of a source.
package com.garvozo.ignition.designer.event.data;

import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.designer.event.EventSupport;

public class DataEventSupport<S, D> extends EventSupport<S, DataEventListener<S, D>> implements Disposable {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataEventSupport(S source) {
        super(source, (Class) DataEventListener.class);
    }

    public void fireOnData(D data) {
        DataEvent<S, D> event = new DataEvent<>(getSource(), data);
        notifyListeners(listener -> listener.onData(event));
    }

    /**
     * Removes every listener.
     */
    @Override
    public void dispose() {
        removeAllListeners();
    }
}
