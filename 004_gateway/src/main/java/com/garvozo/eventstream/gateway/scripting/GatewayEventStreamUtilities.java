/*
 * Exposes Event Stream operations to Jython scripts under system.eventstream and converts the
 * manager's Java results into Python lists and dictionaries. listEventStreams and getDiagnostics
 * query the manager and translate each record into a dictionary, while getDiagnostics nests one
 * entry per stage. publishEvent waits a bounded time for the asynchronous publish result and turns
 * a failure, timeout or interruption into an error result, so a script gets a dictionary in every
 * one of those cases. The static block registers a resource bundle for this class once, when the
 * class loads.
 */
package com.garvozo.eventstream.gateway.scripting;

import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.EventStreamDescription;
import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.gateway.EventStreamManager;
import com.garvozo.eventstream.stage.StageDiagnostics;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

@SystemLibrary(mountPath = "system.eventstream")
public class GatewayEventStreamUtilities {
    static {
        BundleUtil.get().addBundle(GatewayEventStreamUtilities.class);
    }

    private final EventStreamManager eventStreamManager;

    public GatewayEventStreamUtilities(EventStreamManager eventStreamManager) {
        this.eventStreamManager = eventStreamManager;
    }

    @JythonElement(docBundlePrefix = "GatewayEventStreamUtilities")
    public PyList listEventStreams(@ScriptArg("project") String project) {
        // Each description becomes one dictionary with path, enabled, state and sourceType keys,
        // in the order the manager returns them.
        var descriptions = eventStreamManager.listEventStreams(project)
            .stream()
            .map(this::descriptionToDictionary)
            .toList();

        return new PyList(descriptions);
    }

    @JythonElement(docBundlePrefix = "GatewayEventStreamUtilities")
    public PyDictionary publishEvent(@ScriptArg("project") String project,
                                     @ScriptArg("path") String path,
                                     @ScriptArg("message") String message,
                                     @ScriptArg("acknowledge") boolean acknowledge,
                                     @ScriptArg(value = "gatewayId", optional = true) @Nullable String gatewayId) {

        EventResult result;

        try {
            var future = eventStreamManager.publishEvent(project, path, message, acknowledge, gatewayId);
            // Blocks the calling script thread for at most 30 seconds while waiting for the
            // publish result.
            result = future.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException ex) {
            // A publish that fails inside the future or takes longer than 30 seconds becomes an
            // error result built with "unknown" and the exception.
            result = EventResult.error("unknown", ex);
        } catch (InterruptedException ex) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for code further up the stack to see.
            Thread.currentThread().interrupt();
            result = EventResult.error("unknown", ex);
        }

        return resultToDictionary(result);
    }

    @JythonElement(docBundlePrefix = "GatewayEventStreamUtilities")
    public PyObject getDiagnostics(@ScriptArg("project") String project,
                                   @ScriptArg("path") String path) {
        EventStreamDiagnostics diagnostics = eventStreamManager.getDiagnostics(project, path);
        // When the manager has no diagnostics, scripts receive Python None instead of a
        // dictionary.
        return diagnostics != null ? diagnosticsToDictionary(diagnostics) : Py.None;
    }

    private PyDictionary descriptionToDictionary(EventStreamDescription description) {
        var pyDict = new PyDictionary();
        pyDict.put("path", description.path());
        pyDict.put("enabled", description.enabled());
        // The state is turned into its string form so that scripts get plain text.
        pyDict.put("state", description.state().toString());
        pyDict.put("sourceType", description.sourceType());
        return pyDict;
    }

    private PyDictionary resultToDictionary(EventResult result) {
        var pyDict = new PyDictionary();
        pyDict.put("status", result.status().toString());
        pyDict.put("stage", result.stage());
        pyDict.put("errorMessage", result.errorMessage());
        return pyDict;
    }

    private PyDictionary diagnosticsToDictionary(EventStreamDiagnostics diagnostics) {
        var pyDict = new PyDictionary();
        pyDict.put("project", diagnostics.project());
        pyDict.put("path", diagnostics.path());
        pyDict.put("state", diagnostics.state());
        pyDict.put("stages", stageDiagnosticsToDictionary(diagnostics.stageDiagnostics()));
        return pyDict;
    }

    private PyDictionary stageDiagnosticsToDictionary(Map<String, StageDiagnostics> stageDiagnostics) {
        var pyDict = new PyDictionary();

        // Builds one entry per stage, keyed by stage name. For example, a stage "s1" with one
        // error gives {"s1": {"name", "typeId", "state", "errors": [{"time", "message"}],
        // "metrics": {...}}}.
        stageDiagnostics.forEach((stageName, stageDiag) -> {
            var errors = new PyList();
            stageDiag.errors().forEach(error -> {
                var errorDict = new PyDictionary();
                errorDict.put("time", error.time());
                errorDict.put("message", error.message());
                errors.append(errorDict);
            });

            var metrics = new PyDictionary();
            // Copies each metric entry into the Python dictionary.
            metrics.putAll(stageDiag.metrics());

            var stageDict = new PyDictionary();
            stageDict.put("name", stageDiag.name());
            stageDict.put("typeId", stageDiag.typeId());
            stageDict.put("state", stageDiag.state().toString());
            stageDict.put("errors", errors);
            stageDict.put("metrics", metrics);

            pyDict.put(stageName, stageDict);
        });

        return pyDict;
    }
}
