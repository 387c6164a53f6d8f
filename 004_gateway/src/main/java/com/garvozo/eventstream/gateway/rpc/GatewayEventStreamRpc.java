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
import com.garvozo.eventstream.gateway.encoding.EncoderFactory;
import com.garvozo.eventstream.rpc.EventStreamRpc;

import java.util.List;

/**
 * Gateway-side implementation of {@link EventStreamRpc}.
 */
public class GatewayEventStreamRpc implements EventStreamRpc {
    /**
     * Every call delegates here. This class keeps no state of its own and does no validation.
     */
    private final EventStreamManager eventStreamManager;

    public GatewayEventStreamRpc(EventStreamManager eventStreamManager) {
        this.eventStreamManager = eventStreamManager;
    }

    /**
     * Built fresh from the registry on each call, so factories registered later show up on the
     * next request. Stream.toList returns an unmodifiable list.
     */
    @Override
    public List<SourceDescriptor> getSourceDescriptors() {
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

    /**
     * In this method and the ones below, a project name and a path identify a stream, and the
     * arguments are passed through unchanged.
     */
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
        return eventStreamManager.runEventStream(projectName, path, config, runConfig);
    }

    @Override
    public EventStreamState getState(String project, String path) {
        return eventStreamManager.getState(project, path);
    }
}
