// Stand-in for the host platform's JythonExecException: a Python error raised while compiling or
// running a script; its message is the Python traceback as Python prints it.
package com.garvozo.ignition.common.script;

import org.python.core.PyException;

public class JythonExecException extends Exception {

    public JythonExecException(PyException pyException) {
        super(pyException.toString().strip(), pyException);
    }
}
