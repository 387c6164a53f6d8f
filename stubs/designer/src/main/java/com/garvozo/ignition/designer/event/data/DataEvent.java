// Part of the host stand-in: a piece of data from a source, as data listeners receive it.
package com.garvozo.ignition.designer.event.data;

import java.util.EventObject;

public class DataEvent<S, D> extends EventObject {

    private final transient D data;

    public DataEvent(S source, D data) {
        super(source);
        this.data = data;
    }

    public D getData() {
        return data;
    }
}
