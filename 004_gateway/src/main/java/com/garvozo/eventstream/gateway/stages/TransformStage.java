/*
 * Runs each submitted payload through a script function and forwards the returned value
 * downstream. process only hands the event to an ExecutionQueue built on the context's executor
 * and returns at once. Non-submit events are forwarded without running the script. One dictionary
 * lives for the stage's lifetime and is passed to every call, carrying the test-mode flag and the
 * previous event's data. Conversion or script failures complete the submit with an error result
 * and report through onError.
 */
package com.garvozo.eventstream.gateway.stages;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Snapshot;
import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.gateway.stages.StageEvent.Submit;
import com.garvozo.eventstream.scripting.PyEventPayload;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.util.ExecutionQueue;

import java.time.Duration;
import java.util.Map;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyDictionary;
import org.python.core.PyObject;

public class TransformStage extends Stage {

    /**
     * Indicates that the stage represents a transformation script.
     */
    public static final String ID = "transform";

    private final ExecutionQueue executionQueue;
    private final ScriptFunction transform;
    private final Gauge<Integer> queueSize;
    /**
     * The same dictionary instance goes to every invocation, so keys the script adds persist
     * between events; only the two fixed keys are overwritten each time.
     */
    private final PyDictionary state = new PyDictionary();
    private final PyBoolean inTest;

    /**
     * Python None until the first event is handled; afterwards holds the data of the event handled
     * just before the current one.
     */
    private PyObject lastEvent = Py.None;

    public TransformStage(StageContext context, ScriptFunction transform) {
        super(ID, ID, "Transform", context);
        inTest = context.testMode() ? Py.True : Py.False;

        this.executionQueue = new ExecutionQueue(context.executor());
        this.transform = transform;
        // The gauge reads the execution queue's size on demand for the queue.eventCount metric.
        this.queueSize = context.metrics().gauge(METRIC_QUEUED_EVENT_COUNT, () -> executionQueue::getSize);
    }

    @Override
    public Map<String, Number> getMetrics(Snapshot processTimeNs) {
        return Map.of(
            "received.count", receivedMeter.getCount(),

            "queue.eventCount", queueSize.getValue(),

            "processTimeNs.mean", processTimeNs.getMean(),
            "processTimeNs.max", processTimeNs.getMax(),
            "processTimeNs.mostRecent", processTimeMostRecent(processTimeNs),
            "errors", errorCount()
        );
    }

    @Override
    public ProcessResult process(StageEvent event) {
        // Returns CONTINUE before the script has run; the submit's outcome arrives later, through
        // forward or an error result.
        executionQueue.submitOrRun(() -> processTransform(event));
        return ProcessResult.CONTINUE;
    }

    /**
     * Manages converting a Java object into a Python object if needed, and then handles calling {@link #doTransform}.
     */
    private void processTransform(StageEvent stageEvent) {
        if (stageEvent instanceof Submit submit) {
            // Only the first payload is transformed, so the stage expects events with count 1; the
            // assert checks this only when assertions are enabled.
            assert submit.isSingle();
            long start = System.nanoTime();

            var event = submit.firstEvent();
            Object data = event.getData();

            // Values already of type PyObject are used as they are; for others a failed conversion
            // ends the event with an error result, and the reported exception names the value's
            // simple class name, or null.
            if (!(data instanceof PyObject)) {
                try {
                    data = Py.java2py(data);
                } catch (Exception ex) {
                    submit.complete(EventResult.error(ID, ex));
                    String badType = data != null ? data.getClass().getSimpleName() : "null";
                    onError(new IllegalArgumentException("Unable to convert %s to PyObject".formatted(badType)));
                    return;
                }
            }

            // Any value that is still not a PyObject, such as null, takes the error branch.
            if (data instanceof PyObject pyObject) {
                doTransform(submit, pyObject, event);
                // Process time is recorded whenever doTransform is reached, including when the
                // script throws, because doTransform catches that exception.
                processTimeNs.update(Duration.ofNanos(System.nanoTime() - start));
            } else {
                var ex = new IllegalArgumentException("Expected PyObject, but was null");
                submit.complete(EventResult.error(ID, ex));
                onError(ex);
            }

        } else {
            forward(stageEvent);
        }
    }

    /**
     * Does the actual invocation of the transform function, returns a Python result,
     * and then forwards the event to the rest of the stream.
     */
    private void doTransform(Submit submit, PyObject pyObject, EventPayload event) {
        receivedMeter.mark();
        // Update the state
        state.put(STATE_TEST_KEY, inTest);
        state.put(STATE_LAST_EVENT_KEY, lastEvent);
        lastEvent = pyObject;

        // The pushed context tags references with this stage's location and is popped by
        // try-with-resources whether the call returns or throws.
        try (var ignored = ScriptContext.push(context -> context.tagReferenceLocation(getReferenceLocation()))) {
            // The script gets the payload wrapped with its metadata plus the shared state; its
            // return value replaces the payload while the original future and creation time are
            // kept.
            PyObject transformedData = this.transform.invoke(new PyObject[]{new PyEventPayload(pyObject, event.getMetadata()), state});
            forward(submit.updateData(submit.firstEvent().replacePayload(transformedData)));
        } catch (Exception ex) {
            submit.complete(EventResult.error(ID, ex));
            onError(ex);
        }
    }
}
