package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.EventStreamDescription;
import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.EventStreamRunConfig;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpressionFactory;
import com.garvozo.eventstream.gateway.encoding.EncoderRegistry;
import com.garvozo.eventstream.gateway.handlers.HandlerRegistry;
import com.garvozo.eventstream.gateway.sources.SourceRegistry;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

/**
 * Gateway-side entry point for event streams. The shared instance is reached through get, which
 * goes via the module hook.
 */
public interface EventStreamManager {

    SourceRegistry getSourceRegistry();

    HandlerRegistry getHandlerRegistry();

    EncoderRegistry getEncoderRegistry();

    EventStreamExpressionFactory getExpressionFactory();

    /**
     * Publish the given message to the event stream at the given path.
     *
     * @param project   the name of the project containing the event stream
     * @param path      the path within the project
     * @param message   the message to send
     * @param waitAck   whether to wait for the delivery to get an acknowledgement
     * @param gatewayId optional gateway ID to publish to
     * @return a future that will resolve with the result of submitting the message to the event stream
     */
    Future<EventResult> publishEvent(String project, String path, String message, boolean waitAck, @Nullable String gatewayId);

    /**
     * Run the given event stream, stop it and return its diagnostics.
     *
     * @param project the name of the project containing the event stream
     * @param path the path to the event stream resource
     * @param config event stream configuration to run
     * @param runConfig the run configuration to use
     * @return diagnostics for the completed run
     */
    EventStreamDiagnostics runEventStream(String project,
                                          String path,
                                          EventStreamConfig config,
                                          EventStreamRunConfig runConfig);


    List<EventStreamDescription> listAllEventStreams();

    List<EventStreamDescription> listEventStreams(String project);

    /**
     * Null when no stream is registered under the project and path.
     */
    @Nullable EventStreamDiagnostics getDiagnostics(String project, String path);

    EventStreamState getState(String project, String path);

    /**
     * Returns the manager held by the module hook, which stays null until the hook's setup has
     * created it.
     */
    static EventStreamManager get(GatewayContext context) {
        return EventStreamGatewayHook.get(context).getEventStreamManager();
    }

}
