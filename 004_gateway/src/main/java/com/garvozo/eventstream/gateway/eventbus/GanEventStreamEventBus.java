/*
 * Extends the bus to send across the gateway network. send parses the payload's server id and
 * either delivers locally through the base class or calls the Service registered on the remote
 * server. startup registers a ServiceImpl with the network's service manager so other servers can
 * call this one, and shutdown removes it. Incoming remote calls end in sendLocal, so a remote send
 * reaches the listener on the target server. Both paths go through execute, so callers get a
 * future completed on the executor.
 */
package com.garvozo.eventstream.gateway.eventbus;

import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.gateway.EventStreamManager;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.metro.api.ServerId;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

/**
 * A GanEventStreamEventBus is used to send payloads to remote servers.
 */
public class GanEventStreamEventBus extends EventStreamEventBus {
    private final GatewayNetworkManager ganManager;

    public GanEventStreamEventBus(
        ExecutorService executorService,
        GatewayNetworkManager ganManager
    ) {
        super(executorService);
        this.ganManager = ganManager;
    }

    @Override
    public void startup(EventStreamManager manager) {
        super.startup(manager);
        ganManager.getServiceManager().registerService(Service.class, new ServiceImpl());
    }

    @Override
    public void shutdown() {
        super.shutdown();
        ganManager.getServiceManager().unregisterService(Service.class);
    }

    @Override
    public CompletableFuture<EventResult> send(Payload payload) {
        ServerId remoteId = ServerId.fromString(payload.serverId());
        // The remote call runs synchronously inside the supplier, blocking an executor thread, and
        // its result is wrapped in an already completed future.
        return isLocal(remoteId) ? super.send(payload)
            : execute(() -> CompletableFuture.completedFuture(
                sendRemote(remoteId,
                    payload
                )
            ));
    }

    private boolean isLocal(ServerId remoteId) {
        // A null id, or one equal to this server's own address, counts as local.
        return (remoteId == null) || ganManager.getServerAddress().equals(remoteId);
    }

    private EventResult sendRemote(ServerId remoteId, Payload payload) {
        try {
            var service = ganManager
                .getServiceManager()
                .<GanEventStreamEventBus.Service>getService(remoteId, Service.class);
            return service
                .getChecked()
                .sendMessage(payload.project(),
                    payload.path(),
                    payload.data(),
                    payload.ack()
                );
        } catch (Exception ex) {
            // Any failure, from looking up the remote service to the call itself, becomes an error
            // result rather than an exceptional future.
            return EventResult.error("unknown", ex);
        }
    }

    public interface Service {
        EventResult sendMessage(String project, String path, String data, boolean ack);
    }

    private class ServiceImpl implements Service {
        @Override
        public EventResult sendMessage(String project, String path, String data, boolean ack) {
            try {
                // Blocks the incoming network call until the local listener's future completes.
                // The server id is null because the message has already reached its target. A
                // listener failure arrives wrapped in ExecutionException.
                return sendLocal(new Payload(project, path, data, ack, null)).get();
            } catch (ExecutionException ex) {
                return EventResult.error("unknown", ex);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so code further up this thread can still see it.
                Thread.currentThread().interrupt();
                return EventResult.error("unknown", ex);
            }
        }
    }
}
