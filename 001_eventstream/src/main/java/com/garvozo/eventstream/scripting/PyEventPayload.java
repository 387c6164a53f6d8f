/*
 * Exposes an event payload to Jython scripts as a Python object. The payload's data is converted
 * with Py.java2py, and its metadata map is serialized by Gson into a JSON tree and wrapped in a
 * PyJsonObjectAdapter. The nested Adapter registers this conversion for EventPayload instances.
 */
package com.garvozo.eventstream.scripting;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.script.adapters.PyJsonObjectAdapter;

import java.util.Map;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.adapter.ClassAdapter;
import org.python.core.adapter.ExtensiblePyObjectAdapter;

public class PyEventPayload extends PyObject {

    /**
     * A single Gson instance is shared by all payloads and is used only to turn metadata maps into
     * JSON trees.
     */
    private static final Gson GSON = new GsonBuilder().create();

    private final PyObject data;
    private final PyJsonObjectAdapter metadata;

    public PyEventPayload(PyObject data, Map<String, Object> metadata) {
        this.data = data;
        // Metadata is converted once, here at construction. Later reads return the same adapter
        // and see no changes made to the original map.
        this.metadata = new PyJsonObjectAdapter(GSON.toJsonTree(metadata).getAsJsonObject());
    }

    public PyObject getData() {
        return data;
    }

    public PyJsonObjectAdapter getMetadata() {
        return metadata;
    }

    @Override
    public PyObject __findattr_ex__(String name) {
        // Script attribute access such as payload.data or payload.metadata resolves here. Any
        // other name falls back to normal PyObject lookup.
        if ("data".equals(name)) {
            return data;
        } else if ("metadata".equals(name)) {
            return metadata;
        } else {
            return super.__findattr_ex__(name);
        }
    }

    public static class Adapter extends ExtensiblePyObjectAdapter {

        public Adapter() {
            // Each EventPayload reaching this adapter becomes a new PyEventPayload.
            add(new ClassAdapter(EventPayload.class) {
                @Override
                public PyObject adapt(Object o) {
                    EventPayload event = (EventPayload) o;
                    return new PyEventPayload(Py.java2py(event.getData()), event.getMetadata());
                }
            });
        }
    }


}
