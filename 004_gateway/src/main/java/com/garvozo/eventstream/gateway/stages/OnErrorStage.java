/*
 * Forwards every event unchanged while watching submits for an error outcome. Each submit gets a
 * completion callback. When the final result has ERROR status, the error script is queued on an
 * ExecutionQueue and called with the submit's events as PyEventPayloads plus a dictionary naming
 * the failing stage and the error. Failures in the script or in data conversion are only recorded
 * through onError and do not change the event's result.
 */
package com.garvozo.eventstream.gateway.stages;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.scripting.PyEventPayload;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.util.ExecutionQueue;

import java.util.List;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

public class OnErrorStage extends Stage {

    public static final String ID = "onError";

    private final ScriptFunction onError;

    private final ExecutionQueue executionQueue;

    public OnErrorStage(StageContext context, ScriptFunction onError) {
        super(ID, ID, "On Error", context);
        this.onError = onError;
        executionQueue = new ExecutionQueue(context.executor());
    }

    @Override
    public ProcessResult process(StageEvent event) {
        if (event instanceof StageEvent.Submit submit) {
            // The callback is attached before forwarding, so it fires once downstream stages
            // complete the event. Results of any other status are ignored, as is exceptional
            // completion, where result is null.
            event.future()
                .whenComplete((result, throwable) -> {
                    if (result != null && result.status() == EventResult.Status.ERROR) {
                        executionQueue.submitOrRun(() -> processError(submit, result));
                    }
                });

        }
        // Forwarding happens for every event kind, after any callback has been registered.
        forward(event);
        return ProcessResult.CONTINUE;
    }

    private void processError(StageEvent.Submit submit, EventResult result) {
        PyDictionary state = getState(result);
        try (var ignored = ScriptContext.push(context -> context.tagReferenceLocation(getReferenceLocation()))) {
            // pass events and a dictionary with the failing stage and error
            onError.invoke(new PyObject[] {
                toPy(submit.events()),
                state
            });
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * The script receives the failing stage's id under "stage" and the error under "error".
     */
    private PyDictionary getState(EventResult result) {
        PyDictionary dict = new PyDictionary();
        dict.put("stage", result.stage());
        dict.put("error", result.error());
        return dict;
    }

    // Convert events to PyList of PyEventPayloads.
    private PyList toPy(List<EventPayload> events) {
        PyList pyList = new PyList();
        for (EventPayload event : events) {
            PyObject pyData;
            if (event.getData() instanceof PyObject) {
                pyData = (PyObject) event.getData();
            } else {
                try {
                    pyData = Py.java2py(event.getData());
                } catch (Exception e) {
                    onError(e);
                    // An event whose data cannot be converted is skipped, so the list given to the
                    // script can be shorter than submit.events().
                    continue;
                }
            }
            pyList.add(new PyEventPayload(pyData, event.getMetadata()));
        }
        return pyList;
    }
}
