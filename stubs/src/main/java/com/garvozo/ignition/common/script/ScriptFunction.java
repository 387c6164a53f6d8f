// Stand-in for the host platform's ScriptFunction: a Python function compiled by the ScriptManager,
// called with the manager's Python system state on the calling thread.
package com.garvozo.ignition.common.script;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PySystemState;

public final class ScriptFunction {

    private final PyObject function;
    private final PySystemState systemState;

    ScriptFunction(PyObject function, PySystemState systemState) {
        this.function = function;
        this.systemState = systemState;
    }

    public PyObject invoke(PyObject... args) throws JythonExecException {
        PySystemState previous = Py.setSystemState(systemState);
        try {
            return function.__call__(args);
        } catch (PyException ex) {
            throw new JythonExecException(ex);
        } finally {
            Py.setSystemState(previous);
        }
    }
}
