/*
 * Connects the gateway event bus to an event stream. On startup it registers a listener under the
 * stream's project and path, and each bus payload becomes one submitted event. Shutdown removes
 * the listener under the same key. If the bus payload asks for acknowledgement, the future
 * returned to the bus carries the subscriber's result or failure. Otherwise the bus gets an
 * immediate handled result and does not wait.
 */
package com.garvozo.eventstream.gateway.sources;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.SourceDescriptor;
import com.garvozo.eventstream.gateway.api.EventStreamContext;
import com.garvozo.eventstream.gateway.api.EventStreamSource;
import com.garvozo.eventstream.gateway.eventbus.EventStreamEventBus;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class GatewayEventSource implements EventStreamSource {

    public static Factory createFactory(EventStreamEventBus messageBus) {
        return new Factory() {
            @Override
            public SourceDescriptor getDescriptor() {
                return new SourceDescriptor(
                    "ignition.gatewayEvent",
                    BundleUtil.i18n("EventStream.Source.GatewayEvent.Title"),
                    BundleUtil.i18n("EventStream.Source.GatewayEvent.Description")
                );
            }

            @Override
            public EventStreamSource create(EventStreamContext context, JsonObject config) {
                return new GatewayEventSource(
                    context.project(),
                    context.path(),
                    messageBus
                );
            }
        };
    }

    private final String project;
    private final String path;
    private final EventStreamEventBus messageBus;

    public GatewayEventSource(
        String project,
        String path,
        EventStreamEventBus messageBus) {
        
        this.project = project;
        this.path = path;
        this.messageBus = messageBus;
    }

    @Override
    public void onStartup(Subscriber subscriber) {
        // The (project, path) pair must match the one used in onShutdown, or the listener stays
        // registered.
        messageBus.registerListener(project, path, payload -> submitPayload(payload, subscriber));
    }

    @Override
    public void onShutdown() {
        messageBus.unregisterListener(project, path);
    }

    /**
     * Called by the bus for each payload. The returned future tells the bus when, and how, the
     * event was handled.
     */
    private CompletableFuture<EventResult> submitPayload(
        EventStreamEventBus.Payload payload,
        Subscriber subscriber) {

        EventPayload event = EventPayload.from(payload.data());
        CompletionStage<EventResult> resultFuture = subscriber.submitEvent(event);

        if (payload.ack()) {
            // The subscriber's completion is copied into a new CompletableFuture. This lets the
            // bus get a CompletableFuture even when the subscriber only returns a CompletionStage,
            // and completing it cannot touch the subscriber's stage.
            CompletableFuture<EventResult> future = new CompletableFuture<>();
            resultFuture.whenComplete((result, throwable) -> {
                if (throwable == null) {
                    future.complete(result);
                } else {
                    future.completeExceptionally(throwable);
                }
            });

            return future;
        }

        // Without acknowledgement the bus gets a "source" handled result at once. The submission
        // keeps running, and its outcome, including any failure, is never reported back.
        return CompletableFuture.completedFuture(EventResult.handled("source"));
    }
}
