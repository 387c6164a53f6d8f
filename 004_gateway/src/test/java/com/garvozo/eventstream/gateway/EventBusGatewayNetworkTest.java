/*
 * Checks how an event published through the gateway is routed and answered. In the first test, the
 * gateway id in a publish picks local delivery or the gateway network, and the network service
 * registered for this gateway answers like a local publish. In the second, streams that cannot
 * take a message answer with an ERROR result giving the reason. In the third, an
 * EventStreamEventBus listener that throws fails the future returned by send. The
 * GatewayTestSupport tests reduce each EventResult to one string, so status, stage and message are
 * compared at once.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.SourceConfig;
import com.garvozo.eventstream.gateway.SourceStreamsTest.Capture;
import com.garvozo.eventstream.gateway.encoding.PassThroughEncoder;
import com.garvozo.eventstream.gateway.eventbus.EventStreamEventBus;
import com.garvozo.eventstream.gateway.eventbus.GanEventStreamEventBus;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.metro.api.ServerId;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.eventstream.gateway.GatewayTestSupport.writeStream;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EventBusGatewayNetworkTest {

    @TempDir
    Path projects;

    /**
     * Joins status, stage and error message with spaces; a missing message prints as "null", as in
     * "HANDLED handler-1 null".
     */
    private static String outcome(EventResult result) {
        return "%s %s %s".formatted(result.status(), result.stage(), result.errorMessage());
    }

    @Test
    void gatewayIdPicksLocalDeliveryOrTheGatewayNetwork() throws Exception {
        try (var gateway = new GatewayTestSupport(projects)) {
            var capture = new Capture(gateway);
            var events = Capture.stream(new SourceConfig("ignition.gatewayEvent", new JsonObject()), PassThroughEncoder.config());
            writeStream(projects, "demo", "events", events);
            gateway.awaitState("demo", "events", EventStreamState.RUNNING);
            var manager = gateway.manager();

            // The id "gateway" is the one the network service is looked up under, and the result
            // shows the event handled locally through handler-1.
            assertEquals("HANDLED handler-1 null", outcome(manager.publishEvent("demo", "events", "own id", true, "gateway").get()));
            // Without acknowledgement, the result comes back HANDLED at stage "source". The event
            // still reaches the handler, as the capture later shows.
            assertEquals("HANDLED source null", outcome(manager.publishEvent("demo", "events", "no ack", false, null).get()));
            // An id not connected to the network gives ERROR with stage "unknown".
            assertEquals("ERROR unknown Gateway 'other' is not connected to the gateway network",
                outcome(manager.publishEvent("demo", "events", "remote", true, "other").get()));

            // Another gateway reaches this one through the service the event bus registers.
            var service = gateway.host.getGatewayNetworkManager().getServiceManager()
                .getService(ServerId.fromString("gateway"), GanEventStreamEventBus.Service.class).getChecked();
            // A send through the network service, with acknowledgement, returns the same result as
            // a local publish.
            assertEquals("HANDLED handler-1 null", outcome(service.sendMessage("demo", "events", "from the network", true)));

            // The texts are sorted because the three events may be captured in any order.
            assertEquals(List.of("from the network", "no ack", "own id"),
                capture.await("events", 3).stream().map(e -> (String) e.getData()).sorted().toList());
        }
    }

    @Test
    void aStreamThatCannotReceiveAnswersWhy() throws Exception {
        try (var gateway = new GatewayTestSupport(projects)) {
            new Capture(gateway);
            var events = Capture.stream(new SourceConfig("ignition.gatewayEvent", new JsonObject()), PassThroughEncoder.config());
            // A copy of the same stream with enabled set to false, which puts it in DISABLED.
            writeStream(projects, "demo", "off", new EventStreamConfig(false, events.source(), events.sourceEncoder(), events.handlers(),
                events.batch(), events.filter(), events.transform(), events.transformEncoder(), events.onError()));
            // A tag-event source, which the next assertions show cannot take published messages.
            writeStream(projects, "demo", "tags", Capture.stream(new SourceConfig("ignition.tagEvent", null), PassThroughEncoder.config()));
            gateway.awaitState("demo", "off", EventStreamState.DISABLED);
            gateway.awaitState("demo", "tags", EventStreamState.RUNNING);
            var manager = gateway.manager();

            assertEquals("ERROR unknown Event Stream is DISABLED and cannot receive messages. EventStreamKey[project=demo, path=off]",
                outcome(manager.publishEvent("demo", "off", "x", true, null).get()));
            assertEquals("ERROR unknown Target Event Stream Source must be GatewayEventSource to receive messages. "
                + "EventStreamKey[project=demo, path=tags]", outcome(manager.publishEvent("demo", "tags", "x", true, null).get()));
            // "none" was never written, so the lookup fails even with a gateway id given.
            assertEquals("ERROR unknown No registered Event Stream. EventStreamKey[project=demo, path=none]",
                outcome(manager.publishEvent("demo", "none", "x", true, "gateway").get()));
        }
    }

    @Test
    void aListenerThatThrowsFailsTheSend() {
        // Closing the executor at the end of the try waits for the submitted delivery.
        try (var executor = Executors.newSingleThreadExecutor()) {
            var bus = new EventStreamEventBus(executor);
            bus.registerListener("demo", "events", payload -> {
                throw new IllegalStateException("listener failed");
            });
            // The send returns a future that completes with the listener's exception as its cause,
            // and the wait for it is bounded at five seconds.
            var sent = bus.send(new EventStreamEventBus.Payload("demo", "events", "x", true, null));
            var failure = assertThrows(ExecutionException.class, () -> sent.get(5, TimeUnit.SECONDS));
            assertEquals("listener failed", failure.getCause().getMessage());
        }
    }
}
