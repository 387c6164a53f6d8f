// Stand-in for the host platform's ScriptManager: compiles script functions with Jython and mounts
// Java objects as Python modules (e.g. "system.eventstream") that compiled functions and scripts
// see without an import. A JSON object handed to Python shows there as a dictionary.
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.script.adapters.PyJsonObjectAdapter;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.google.gson.JsonObject;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyModule;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.core.PySystemState;
import org.python.core.adapter.ClassAdapter;

public class ScriptManager {

    private static final Pattern DEF_LINE = Pattern.compile("\\A\\s*def\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*\\(");
    private static boolean jsonAdapterAdded;

    private final PySystemState systemState;
    /**
     * Top-level modules by name ("system"); each compiled function's globals hold them.
     */
    private final Map<String, PyModule> rootModules = new LinkedHashMap<>();
    /**
     * The namespace of runScript, kept from one call to the next like a console's.
     */
    private final PyStringMap scriptGlobals;

    public ScriptManager() {
        synchronized (ScriptManager.class) {
            Properties properties = new Properties();
            properties.setProperty("python.import.site", "false");
            properties.setProperty("python.cachedir.skip", "true");
            PySystemState.initialize(System.getProperties(), properties, new String[0]);
            if (!jsonAdapterAdded) {
                Py.getAdapter().add(new ClassAdapter(JsonObject.class) {
                    @Override
                    public PyObject adapt(Object o) {
                        return new PyJsonObjectAdapter((JsonObject) o);
                    }
                });
                jsonAdapterAdded = true;
            }
        }
        systemState = new PySystemState();
        scriptGlobals = newGlobals();
    }

    /**
     * Runs the code, which starts with a "def name(args):" line, and returns the function it
     * defines under that name. Any other statements in the code run once, here.
     */
    public ScriptFunction compileFunction(String code) throws JythonExecException {
        Matcher def = DEF_LINE.matcher(code);
        if (!def.find()) {
            throw new JythonExecException(Py.SyntaxError("The code does not start with a 'def name(args):' line"));
        }
        String name = def.group(1);
        PySystemState previous = Py.setSystemState(systemState);
        try {
            PyStringMap globals = newGlobals();
            PyCode compiled = Py.compile_flags(code, "<function %s>".formatted(name), CompileMode.exec, new CompilerFlags());
            Py.runCode(compiled, globals, globals);
            return new ScriptFunction(globals.__getitem__(name), systemState);
        } catch (PyException ex) {
            throw new JythonExecException(ex);
        } finally {
            Py.setSystemState(previous);
        }
    }

    /**
     * Runs a snippet of gateway script: an expression gives its value, statements give None.
     * Output of "print" goes to this JVM's standard output. Names assigned stay for later calls.
     */
    public synchronized PyObject runScript(String code) throws JythonExecException {
        PySystemState previous = Py.setSystemState(systemState);
        try {
            rootModules.forEach(scriptGlobals::__setitem__);
            PyCode compiled;
            try {
                compiled = Py.compile_flags(code, "<script>", CompileMode.eval, new CompilerFlags());
            } catch (PyException notAnExpression) {
                compiled = Py.compile_flags(code, "<script>", CompileMode.exec, new CompilerFlags());
            }
            return Py.runCode(compiled, scriptGlobals, scriptGlobals);
        } catch (PyException ex) {
            throw new JythonExecException(ex);
        } finally {
            Py.setSystemState(previous);
        }
    }

    /**
     * Mounts the module object's public methods as functions of the Python module at the dotted
     * path, creating the modules along the path. Arguments bind by position or by the names of
     * the parameters' ScriptArg annotations; an optional one that is left out is passed as null
     * (or false/zero). The stand-in keeps no documentation, so docs is not read.
     */
    public synchronized void addScriptModule(String path, Object module, PropertiesFileDocProvider docs) {
        String[] names = path.split("\\.");
        PyModule current = rootModules.computeIfAbsent(names[0], this::newModule);
        String fullName = names[0];
        for (int i = 1; i < names.length; i++) {
            fullName = fullName + "." + names[i];
            PyObject child = current.__findattr__(names[i]);
            if (!(child instanceof PyModule)) {
                child = newModule(fullName);
                current.__setattr__(names[i], child);
            }
            current = (PyModule) child;
        }
        Map<String, List<Method>> methods = new LinkedHashMap<>();
        for (Method method : module.getClass().getMethods()) {
            if (method.getDeclaringClass() != Object.class && !Modifier.isStatic(method.getModifiers())) {
                methods.computeIfAbsent(method.getName(), k -> new ArrayList<>()).add(method);
            }
        }
        PyModule leaf = current;
        String leafName = fullName;
        methods.forEach((name, overloads) ->
            leaf.__setattr__(name, new MountedFunction(leafName + "." + name, module, overloads)));
    }

    private PyModule newModule(String fullName) {
        PyModule module = new PyModule(fullName);
        systemState.modules.__setitem__(fullName, module);
        return module;
    }

    private PyStringMap newGlobals() {
        PyStringMap globals = new PyStringMap();
        globals.__setitem__("__name__", Py.newString("__main__"));
        rootModules.forEach(globals::__setitem__);
        return globals;
    }

    /**
     * A Java method (or its overloads, fewest parameters first) called from Python.
     */
    private static final class MountedFunction extends PyObject {
        private final String name;
        private final Object target;
        private final List<Method> overloads;

        private MountedFunction(String name, Object target, List<Method> overloads) {
            this.name = name;
            this.target = target;
            this.overloads = overloads.stream().sorted(Comparator.comparingInt(Method::getParameterCount)).toList();
        }

        @Override
        public PyObject __call__(PyObject[] args, String[] keywords) {
            for (Method method : overloads) {
                Object[] javaArgs = bind(method, args, keywords);
                if (javaArgs != null) {
                    try {
                        return Py.java2py(method.invoke(target, javaArgs));
                    } catch (InvocationTargetException ex) {
                        throw Py.JavaError(ex.getCause());
                    } catch (IllegalAccessException ex) {
                        throw Py.JavaError(ex);
                    }
                }
            }
            throw Py.TypeError("%s(): arguments do not match %s".formatted(name, overloads.getFirst()));
        }

        /**
         * The Java arguments for the call, or null when the Python arguments do not fit.
         */
        private static Object[] bind(Method method, PyObject[] args, String[] keywords) {
            Parameter[] params = method.getParameters();
            int positional = args.length - keywords.length;
            if (positional > params.length) {
                return null;
            }
            Object[] javaArgs = new Object[params.length];
            boolean[] bound = new boolean[params.length];
            for (int i = 0; i < positional; i++) {
                if (!convert(args[i], params[i], javaArgs, i)) {
                    return null;
                }
                bound[i] = true;
            }
            for (int k = 0; k < keywords.length; k++) {
                int index = indexOf(params, keywords[k]);
                if (index < 0 || bound[index] || !convert(args[positional + k], params[index], javaArgs, index)) {
                    return null;
                }
                bound[index] = true;
            }
            for (int i = 0; i < params.length; i++) {
                if (!bound[i]) {
                    ScriptArg arg = params[i].getAnnotation(ScriptArg.class);
                    if (arg == null || !arg.optional()) {
                        return null;
                    }
                    javaArgs[i] = defaultValue(params[i].getType());
                }
            }
            return javaArgs;
        }

        private static int indexOf(Parameter[] params, String keyword) {
            for (int i = 0; i < params.length; i++) {
                ScriptArg arg = params[i].getAnnotation(ScriptArg.class);
                String name = arg != null ? arg.value() : params[i].getName();
                if (name.equals(keyword)) {
                    return i;
                }
            }
            return -1;
        }

        private static boolean convert(PyObject value, Parameter param, Object[] javaArgs, int index) {
            Object converted = value.__tojava__(param.getType());
            if (converted == Py.NoConversion) {
                return false;
            }
            javaArgs[index] = converted;
            return true;
        }

        /**
         * Null, or a primitive's zero value (the element of a new one-element array).
         */
        private static Object defaultValue(Class<?> type) {
            return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
        }

        @Override
        public String toString() {
            return "<java function %s>".formatted(name);
        }
    }
}
