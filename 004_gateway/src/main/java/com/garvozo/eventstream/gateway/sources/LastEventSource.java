/*
 * Replays the most recent event cached for this stream's project and path, so a test run has
 * input. The factory builds the cache key from the context's project and path. onStartup reads
 * that key once. If nothing is cached it reports an error to the subscriber; otherwise it submits
 * one event and blocks until that event completes.
 */
package com.garvozo.eventstream.gateway.sources;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.SourceDescriptor;
import com.garvozo.eventstream.gateway.api.EventStreamContext;
import com.garvozo.eventstream.gateway.api.EventStreamSource;
import com.garvozo.eventstream.gateway.util.EventStreamKey;
import com.garvozo.eventstream.gateway.util.LastSourceEventCache;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.concurrent.ExecutionException;

public class LastEventSource implements EventStreamSource {

    public static Factory createFactory(LastSourceEventCache lastSourceEventCache) {
        return new Factory() {
            @Override
            public SourceDescriptor getDescriptor() {
                return new SourceDescriptor(
                    "ignition.lastEvent",
                    "Last Event",
                    "Emits the last event that was emitted by a source. Used by Test Mode."
                );
            }

            @Override
            public EventStreamSource create(EventStreamContext context, JsonObject config) {
                return new LastEventSource(
                    lastSourceEventCache,
                    new EventStreamKey(context.project(), context.path())
                );
            }
        };
    }

    private final LastSourceEventCache lastSourceEventCache;
    private final EventStreamKey key;

    public LastEventSource(
        LastSourceEventCache lastSourceEventCache,
        EventStreamKey key) {

        this.lastSourceEventCache = lastSourceEventCache;
        this.key = key;
    }

    @Override
    public void onStartup(Subscriber subscriber) {
        Object lastEvent = lastSourceEventCache.getLastValue(key);

        // A null value means no source under this key has emitted yet. The subscriber gets an
        // error instead of an event.
        if (lastEvent == null) {
            subscriber.onError(new IllegalArgumentException("No events have been emitted yet."));
        } else {
            EventPayload event = EventPayload.from(lastEvent);
            try {
                // Waits without a timeout. A failed submission arrives as ExecutionException and
                // is passed to onError.
                subscriber.submitEvent(event).toCompletableFuture().get();
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can see it, and no error is
                // reported to the subscriber.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                subscriber.onError(e);
            }
        }
    }

    /**
     * Nothing to release, because the replay finishes within onStartup.
     */
    @Override
    public void onShutdown() {

    }
}
