/*
 * Defines an event source and the Factory that builds one from a context and JSON config.
 * onStartup hands the source a Subscriber, through which it submits event batches and reports
 * errors until onShutdown.
 */
package com.garvozo.eventstream.gateway.api;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.EventResultList;
import com.garvozo.eventstream.SourceDescriptor;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * An entity that publishes events to a {@link Subscriber} so that the
 * downstream pipeline can execute on each event.
 */
public interface EventStreamSource {

    interface Factory extends EventStreamRegistry.Item {
        @Override
        default String getTypeId() {
            return getDescriptor().typeId();
        }

        SourceDescriptor getDescriptor();

        EventStreamSource create(EventStreamContext context, JsonObject config);
    }

    void onStartup(Subscriber subscriber);

    void onShutdown();

    interface Subscriber {

        CompletionStage<EventResultList> submitEvents(List<EventPayload> events);

        default CompletionStage<EventResult> submitEvent(EventPayload event) {
            // Wraps the event in a one-element list and takes the first result, so it relies on
            // the batch returning one result per event.
            return submitEvents(List.of(event))
                .thenApply(results -> results.results().get(0));
        }

        void onError(Throwable e);

    }
}
