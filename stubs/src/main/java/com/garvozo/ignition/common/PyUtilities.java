// Stand-in for the host platform's PyUtilities: helpers for walking Python values from Java.
package com.garvozo.ignition.common;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.python.core.PyObject;

public final class PyUtilities {

    private PyUtilities() {
    }

    /**
     * The key/value pairs of a Python mapping, in its iteration order.
     */
    public static Stream<Pair<PyObject, PyObject>> streamEntries(PyObject mapping) {
        List<Pair<PyObject, PyObject>> entries = new ArrayList<>();
        for (PyObject key : mapping.asIterable()) {
            entries.add(Pair.of(key, mapping.__getitem__(key)));
        }
        return entries.stream();
    }
}
