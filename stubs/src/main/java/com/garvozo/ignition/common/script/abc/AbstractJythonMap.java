// Stand-in for the host platform's AbstractJythonMap: a Java object shown to scripts as a
// read-only dictionary with string keys; a subclass supplies the keys and values.
package com.garvozo.ignition.common.script.abc;

import java.util.Collection;

import org.python.core.Py;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;

public abstract class AbstractJythonMap extends PyObject {

    protected abstract Collection<String> keys();

    /**
     * The value under the key, or null when there is none.
     */
    protected abstract PyObject get(String key);

    @Override
    public PyObject __finditem__(PyObject key) {
        return key instanceof PyString ? get(key.toString()) : null;
    }

    @Override
    public PyObject __iter__() {
        var list = new PyList();
        keys().forEach(key -> list.append(Py.newUnicode(key)));
        return list.__iter__();
    }

    @Override
    public int __len__() {
        return keys().size();
    }

    @Override
    public boolean isMappingType() {
        return true;
    }
}
