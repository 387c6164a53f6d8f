/*
 * Serves EventStreamRpc calls on the gateway by delegating to EventStreamManager. The descriptor
 * methods read the manager's source, handler and encoder registries and map each registered
 * factory to its descriptor. The stream listing, diagnostics, run and state calls pass their
 * arguments through unchanged. validateExpression builds an expression through the manager's
 * expression factory and reports whether that succeeded.
 */
package com.garvozo.eventstream.gateway.rpc;

import com.garvozo.eventstream.EventStreamDescription;
import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.EventStreamRunConfig;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.SourceDescriptor;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.eventstream.gateway.EventStreamManager;
import com.garvozo.eventstream.gateway.api.EventStreamHandler;
import com.garvozo.eventstream.gateway.api.EventStreamSource;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpression;
import com.garvozo.eventstream.gateway.encoding.EncoderFactory;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionValue;

import java.util.List;

public class GatewayEventStreamRpc implements EventStreamRpc {
    private final EventStreamManager eventStreamManager;

    public GatewayEventStreamRpc(EventStreamManager eventStreamManager) {
        this.eventStreamManager = eventStreamManager;
    }


    @Override
    public List<SourceDescriptor> getSourceDescriptors() {
        // Order follows the registry's getAll result, and toList gives an unmodifiable list.
        return eventStreamManager.getSourceRegistry().getAll().stream()
                .map(EventStreamSource.Factory::getDescriptor)
                .toList();
    }

    @Override
    public List<HandlerDescriptor> getHandlerDescriptors() {
        return eventStreamManager.getHandlerRegistry().getAll().stream()
                .map(EventStreamHandler.Factory::getDescriptor)
                .toList();
    }

    @Override
    public List<EventStreamEncoder.Descriptor> getEventStreamEncoders() {
        return eventStreamManager.getEncoderRegistry().getAll().stream()
                .map(EncoderFactory::getDescriptor)
                .toList();
    }

    @Override
    public List<EventStreamDescription> listEventStreams(String project) {
        return eventStreamManager.listEventStreams(project);
    }

    @Override
    public EventStreamDiagnostics getDiagnostics(String projectName, String path) {
        return eventStreamManager.getDiagnostics(projectName, path);
    }

    @Override
    public EventStreamDiagnostics runEventStream(String projectName, String path, EventStreamConfig config, EventStreamRunConfig runConfig) {
        // The caller's config and run settings are passed on as given, and the diagnostics the
        // manager returns go straight back to the caller.
        return eventStreamManager.runEventStream(projectName, path, config, runConfig);
    }

    @Override
    public EventStreamState getState(String project, String path) {
        return eventStreamManager.getState(project, path);
    }

    @Override
    public boolean validateExpression(ExpressionValue expressionValue) throws Exception {
        try {
            // The expression is built only to test it, and the built object is not kept.
            EventStreamExpression result = eventStreamManager.getExpressionFactory().create(expressionValue, "");
            // A null from the factory counts as invalid, just like an ExpressionException.
            return result != null;
        } catch (Exception e) {
            // Only an ExpressionException is reported as an invalid expression (false); any other
            // exception is rethrown to the RPC caller, so other failures are not hidden as a false
            // result.
            if(e instanceof ExpressionException) {
                return false;
            } else {
                throw e;
            }
        }
    }
}
