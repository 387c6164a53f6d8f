// Stand-in for the host platform's ClientPropertyAwareObject: a plain object that carries client
// properties, as a JComponent does, so that bindings can hang off it.
package com.garvozo.ignition.designer.gui;

import java.util.HashMap;
import java.util.Map;

public class ClientPropertyAwareObject {

    private final Map<Object, Object> properties = new HashMap<>();

    public synchronized Object getClientProperty(Object key) {
        return properties.get(key);
    }

    /**
     * A null value removes the property.
     */
    public synchronized void putClientProperty(Object key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }
}
