/*
 * Runs a script predicate on each single-event submit and forwards the submit only when the script
 * returns a Python boolean true. A false result completes the submit as dropped. The work runs
 * through an ExecutionQueue backed by the context executor, so process returns CONTINUE at once
 * and the outcome is reported by completing the event. A shared state dictionary passed to the
 * script carries the test mode, the previous event's data and the last forwarded event's data
 * across calls. Conversion failures, script exceptions and non-boolean returns complete the submit
 * with an error and are recorded through onError.
 */
package com.garvozo.eventstream.gateway.stages;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Snapshot;
import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.EventResult;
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

public class FilterStage extends Stage {

    public static final String ID = "filter";
    private static final String METRIC_FORWARDED = "forwarded";
    private final ExecutionQueue executionQueue;
    private final ScriptFunction filter;
    private final Gauge<Integer> queueSize;
    private final Counter forwardCounter;
    /**
     * The same dictionary is reused on every call, so any keys the script adds itself persist
     * between events.
     */
    private final PyDictionary state = new PyDictionary();
    private final PyBoolean inTest;
    /**
     * Both hold Python data of earlier events and start as None, so the first script call sees
     * None for each.
     */
    private PyObject lastEvent = Py.None;
    private PyObject lastEmittedEvent = Py.None;


    public FilterStage(StageContext context, ScriptFunction filter) {
        super(ID, ID, "Filter", context);
        inTest = context.testMode() ? Py.True : Py.False;
        this.executionQueue = new ExecutionQueue(context.executor());
        this.filter = filter;
        // The gauge reads the execution queue's size each time it is sampled.
        this.queueSize = context.metrics().gauge(METRIC_QUEUED_EVENT_COUNT, () -> executionQueue::getSize);
        this.forwardCounter = context.metrics().counter(METRIC_FORWARDED);
    }

    @Override
    public Map<String, Number> getMetrics(Snapshot processTimeNs) {
        return Map.of(
            "received.count", receivedMeter.getCount(),
            "queue.eventCount", queueSize.getValue(),
            "forwarded.count", forwardCounter.getCount(),
            "processTimeNs.mean", processTimeNs.getMean(),
            "processTimeNs.max", processTimeNs.getMax(),
            "processTimeNs.mostRecent", processTimeMostRecent(processTimeNs),
            "errors", errorCount()
        );
    }

    @Override
    public ProcessResult process(StageEvent event) {
        // CONTINUE is returned before filtering happens; a dropped event is signalled by
        // completing it, not by ABORT.
        executionQueue.submitOrRun(() -> internalProcess(event));
        return ProcessResult.CONTINUE;
    }

    private void internalProcess(StageEvent event) {
        if (event instanceof StageEvent.Submit submit) {
            assert submit.isSingle();
            processFilter(submit);
        } else {
            // Non-submit events such as shutdown are forwarded without running the script.
            forward(event);
        }
    }

    private void processFilter(StageEvent.Submit submit) {
        long start = System.nanoTime();
        EventPayload event = submit.firstEvent();
        Object data = event.getData();
        if (!(data instanceof PyObject)) {
            try {
                data = Py.java2py(data);
            } catch (Exception ex) {
                submit.complete(EventResult.error(ID, ex));
                // The error message names the data's class, or "null" when there is no data.
                String badType = data != null ? data.getClass().getSimpleName() : "null";
                onError(new IllegalArgumentException("Unable to convert %s to PyObject".formatted(badType)));
                return;
            }
        }
        // If conversion produced no PyObject, the else branch reports the value as null.
        if (data instanceof PyObject pyObject) {
            doFilter(submit, pyObject, event);
            // Time is recorded only when the filter actually ran; conversion failures are not
            // timed.
            processTimeNs.update(Duration.ofNanos(System.nanoTime() - start));
        } else {
            IllegalArgumentException ex = new IllegalArgumentException("Expected PyObject, but was null");
            submit.complete(EventResult.error(ID, ex));
            onError(ex);
        }
    }

    private void doFilter(StageEvent.Submit submit, PyObject pyObject, EventPayload event) {
        // Only submits that reach the script are counted, not every event that enters process.
        receivedMeter.mark();
        state.put(STATE_TEST_KEY, inTest);
        // The previous event is placed in the state before lastEvent is overwritten. On the third
        // event, for example, the script sees the second event's data as lastEvent.
        state.put(STATE_LAST_EVENT_KEY, lastEvent);
        state.put(STATE_LAST_EMITTED_EVENT_KEY, lastEmittedEvent);
        lastEvent = pyObject;
        PyObject result;
        // The script runs with this stage's reference location pushed onto the script context, and
        // the try-with-resources pops it afterwards.
        try (var ignored = ScriptContext.push(context -> context.tagReferenceLocation(getReferenceLocation()))) {
            // call back into the filter script
            result = filter.invoke(new PyObject[]{new PyEventPayload(pyObject, event.getMetadata()), state});
        } catch (Exception ex) {
            submit.complete(EventResult.error(ID, ex));
            onError(ex);
            return;
        }
        // Only a PyBoolean is accepted, so a truthy integer such as 1 is rejected as an invalid
        // return.
        if (result instanceof PyBoolean pyBoolean) {
            if (pyBoolean.getBooleanValue()) {
                forwardCounter.inc();
                // lastEmittedEvent changes only when an event passes the filter.
                lastEmittedEvent = pyObject;
                forward(submit);
            } else {
                submit.complete(EventResult.dropped(ID));
            }
        } else {
            String type = result != null ? result.getClass().getSimpleName() : "null";
            IllegalArgumentException error = new IllegalArgumentException(
                "Invalid filter return argument. Expected PyBoolean, but was " + type);
            submit.complete(EventResult.error(ID, error));
            onError(error);
        }

    }
}
