/*
 * Runs a user script over each batch of events. The factory compiles the configured code into a
 * ScriptFunction when the handler is created, so compile errors are thrown at that point. handle
 * wraps each event as a PyEventPayload in a Python list and calls the function with that list and
 * a state dictionary. Script errors are rethrown as IllegalStateException.
 */
package com.garvozo.eventstream.gateway.handlers;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.config.handler.ScriptHandlerConfig;
import com.garvozo.eventstream.gateway.api.EventStreamContext;
import com.garvozo.eventstream.gateway.api.EventStreamHandler;
import com.garvozo.eventstream.scripting.PyEventPayload;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;

import java.util.List;
import java.util.function.Supplier;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

public class ScriptHandler implements EventStreamHandler {

    /**
     * Takes a Supplier, so the script manager is fetched each time a handler is created.
     */
    public static EventStreamHandler.Factory createFactory(Supplier<ScriptManager> scriptManager) {
        return new EventStreamHandler.Factory() {
            @Override
            public HandlerDescriptor getDescriptor() {
                return new HandlerDescriptor(
                    "ignition.script",
                    BundleUtil.i18n("EventStream.Handler.Script.Title"),
                    BundleUtil.i18n("EventStream.Handler.Script.Description")
                );
            }

            @Override
            public EventStreamHandler create(
                EventStreamContext context,
                JsonObject jsonConfig
            ) throws Exception {
                ScriptHandlerConfig config = ScriptHandlerConfig.fromJson(jsonConfig);
                ScriptFunction compiledScript = scriptManager.get().compileFunction(config.compileCode());
                return new ScriptHandler(compiledScript);
            }
        };
    }

    private final ScriptFunction handler;

    /**
     * Kept for the life of the handler and passed on every call, so anything the script stores
     * here carries over to later batches. Only the testMode key is rewritten each time.
     */
    private final PyDictionary state = new PyDictionary();

    public ScriptHandler(ScriptFunction handler) {
        this.handler = handler;
    }

    @Override
    public void handle(List<EventPayload> events, boolean testMode) {
        PyList pyList = new PyList();
        for (EventPayload event : events) {
            PyObject data;
            // Data that is already a Python object is passed as it is; anything else is converted
            // with Py.java2py.
            if (event.getData() instanceof PyObject pyObject) {
                data = pyObject;
            } else {
                data = Py.java2py(event.getData());
            }
            pyList.add(new PyEventPayload(data, event.getMetadata()));
        }

        state.put("testMode", testMode ? Py.True : Py.False);

        try {
            handler.invoke(pyList, state);
        } catch (JythonExecException ex) {
            // Only the message is kept; the original exception is not attached as a cause.
            throw new IllegalStateException(ex.getMessage());
        }
    }
}
