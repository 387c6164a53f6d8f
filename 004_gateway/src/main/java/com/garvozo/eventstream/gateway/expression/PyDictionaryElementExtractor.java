/*
 * Lets expressions walk Jython data: dictionaries are read by string key and sequences by integer
 * index. Every element, whether a dictionary, a sequence or a scalar, is reported as primitive,
 * and the final value is converted to Java through TypeUtilities.pyToJava.
 */
package com.garvozo.eventstream.gateway.expression;

import com.garvozo.ignition.common.TypeUtilities;

import org.jetbrains.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyObject;
import org.python.core.PySequence;
import org.python.core.PyString;

/**
 * Provides access to Python data structures using expressions.
 */
class PyDictionaryElementExtractor implements ElementExtractor<PyObject> {

    @Override
    public boolean isMap(PyObject element) {
        return element instanceof PyDictionary;
    }

    @Override
    public PyObject extractKey(PyObject element, String key) {
        // The key is wrapped as a PyString, so the lookup uses a Python string key rather than a
        // Java String.
        return ((PyDictionary) element).get(new PyString(key));
    }

    @Override
    public String mapName() {
        return "PyDictionary";
    }

    @Override
    public boolean isArray(PyObject element) {
        return element instanceof PySequence;
    }

    @Override
    public PyObject extractIndex(PyObject element, int index) {
        return element.__getitem__(index);
    }

    @Override
    public String arrayName() {
        return "PySequence";
    }

    @Override
    public boolean isNull(@Nullable PyObject element) {
        // Python's None counts as null, as does a Java null reference.
        return element == null || element == Py.None;
    }

    @Override
    public boolean isPrimitive(@Nullable PyObject element) {
        // All PyObject should be translated to primitive Java
        return true;
    }

    @Override
    public Object toJava(PyObject element) {
        return TypeUtilities.pyToJava(element);
    }
}
