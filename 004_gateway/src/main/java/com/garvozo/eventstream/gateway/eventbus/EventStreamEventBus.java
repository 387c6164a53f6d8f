/*
 * Routes payloads to listeners registered per project and path. send hands the work to execute,
 * which runs it on the executor and mirrors its outcome into a future that is returned at once.
 * sendLocal looks up the listener and, when none is registered, builds an error result. The
 * manager set by startup and cleared by shutdown is consulted only to make that error more
 * specific, so the bus still delivers without it. Subclasses override send to reach other servers
 * and reuse execute and sendLocal.
 */
package com.garvozo.eventstream.gateway.eventbus;

import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.gateway.EventStreamManager;
import com.garvozo.eventstream.gateway.util.EventStreamKey;
import com.garvozo.eventstream.stage.StageDiagnostics;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * An EventStreamEventBus is used to send payloads destined for local or remote servers.
 */
public class EventStreamEventBus {
    private final ExecutorService executor;
    /**
     * A concurrent map because registering, unregistering and lookups can come from different
     * threads.
     */
    private final Map<EventStreamKey, Listener> listeners = new ConcurrentHashMap<>();
    /**
     * noListenerError reads this once into a local, so its null check and later use see the same
     * value even if shutdown clears it in between.
     */
    @Nullable
    private EventStreamManager manager;

    public EventStreamEventBus(ExecutorService executor) {
        this.executor = executor;
    }

    public void startup(EventStreamManager manager) {
        this.manager = manager;
    }

    public void shutdown() {
        this.manager = null;
    }

    public final void registerListener(String project, String path, Listener listener) {
        // One listener per project and path; registering again for the same pair replaces the
        // earlier listener.
        this.listeners.put(new EventStreamKey(project, path), listener);
    }

    public final void unregisterListener(String project, String path) {
        this.listeners.remove(new EventStreamKey(project, path));
    }

    public CompletableFuture<EventResult> send(Payload payload) {
        // Always delivers locally here, on an executor thread rather than the caller's.
        return execute(() -> this.sendLocal(payload));
    }

    /**
     * Runs the provided callable on the executor and relays its result to the returned future.
     */
    public final CompletableFuture<EventResult> execute(
        Supplier<CompletableFuture<EventResult>> callable
    ) {
        CompletableFuture<EventResult> future = new CompletableFuture<>();
        // The supplier runs on the executor thread, not the caller's; the returned future mirrors
        // the supplier's future, result or exception, or the exception the supplier throws.
        executor.execute(() -> {
            try {
                callable.get().whenComplete((result, throwable) -> {
                    if (throwable == null) {
                        future.complete(result);
                    } else {
                        future.completeExceptionally(throwable);
                    }
                });
            } catch (RuntimeException ex) {
                // A supplier that throws instead of returning a future still completes the
                // returned future, exceptionally, so callers never wait forever on it.
                future.completeExceptionally(ex);
            }
        });
        return future;
    }

    protected final CompletableFuture<EventResult> sendLocal(Payload payload) {
        EventStreamKey key = new EventStreamKey(payload.project(), payload.path());
        Listener listener = listeners.get(key);

        if (listener == null) {
            // An unregistered target is not an exceptional completion; the future completes
            // normally with an error result.
            return CompletableFuture.completedFuture(noListenerError(key));
        }

        return listener.onMessageReceived(payload);
    }

    private EventResult noListenerError(EventStreamKey key) {
        EventStreamManager currentManager = manager;
        if (currentManager != null) {
            EventStreamDiagnostics diagnostics = currentManager.getDiagnostics(
                key.project(),
                key.path()
            );
            if (diagnostics != null) {
                StageDiagnostics stageDiags = diagnostics.getStageDiagnostics("source");
                // If the stream's source stage has some other type than the gateway event source,
                // the error says the source type is wrong. Otherwise, including when there are no
                // source diagnostics, it reports the state the diagnostics give.
                if (
                    stageDiags != null
                        && !"ignition.gatewayEvent".equals(stageDiags.typeId())
                ) {
                    return EventResult.error("unknown",
                        new IllegalStateException(
                            "Target Event Stream Source must be GatewayEventSource to receive messages. %s".formatted(
                                key
                            )
                        )
                    );
                } else {
                    String state = diagnostics.state();
                    return EventResult.error("unknown",
                        new IllegalStateException(
                            "Event Stream is %s and cannot receive messages. %s".formatted(
                                state,
                                key
                            )
                        )
                    );
                }
            }
        }
        // Reached when there is no manager or the manager has no diagnostics for this project and
        // path.
        return EventResult.error("unknown",
            new IllegalStateException("No registered Event Stream. %s".formatted(key))
        );
    }

    /**
     * This bus routes only by project and path; the whole payload, including data and ack, is
     * handed to the listener.
     */
    public record Payload(
        String project,
        String path,
        String data,
        boolean ack,
        @Nullable String serverId
    ) {}

    @FunctionalInterface
    public interface Listener {
        CompletableFuture<EventResult> onMessageReceived(Payload data);
    }
}
