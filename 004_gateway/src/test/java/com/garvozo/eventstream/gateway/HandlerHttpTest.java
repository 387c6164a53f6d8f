/*
 * Runs the ignition.http handler of a stream against a JDK HttpServer on the loopback address, on
 * a port the system chooses. The first test records each request's method, URI, X-Line header and
 * body, and answers 500 for paths ending in /5. The second test delays its answer past the
 * handler's socket timeout. Each server is stopped in a finally block, even when an assertion
 * fails.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventResult;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.eventstream.gateway.StageStreams.handler;
import static com.garvozo.eventstream.gateway.StageStreams.publish;
import static com.garvozo.eventstream.gateway.StageStreams.start;
import static com.garvozo.eventstream.gateway.StageStreams.stream;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The HTTP handler of a running stream, sending to a server on this machine.
 */
class HandlerHttpTest {

    @TempDir
    Path projects;

    @Test
    void sendsTheRequestAndFailsOnANonSuccessAnswer() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port; a backlog of 0 leaves the system default in place.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each request is flattened into one string, so the whole exchange can be checked with
            // a single list comparison.
            requests.add("%s %s %s %s".formatted(exchange.getRequestMethod(), exchange.getRequestURI(),
                exchange.getRequestHeaders().getFirst("X-Line"), body));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/5") ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        var http = handler("ignition.http", """
            {"type": "PUT", "url": {"type": "EXPRESSION", "data": "'http://localhost:%d/line/' + {event.data.v}"},
             "headers": [{"key": "X-Line", "value": {"type": "STATIC", "data": "L1"}}],
             "body": {"type": "EXPRESSION", "data": "'{\\"speed\\": ' + {event.data.v} * 10 + '}'"}}"""
            .formatted(server.getAddress().getPort()));
        try (var gateway = start(projects, "http", stream(http))) {
            assertEquals(EventResult.Status.HANDLED, publish(gateway, "http", "{\"v\": 4}").status());
            // Exactly one request was made, with the static header passed through.
            assertEquals(List.of("PUT /line/4 L1 {\"speed\": 40}"), requests);

            // v = 5 targets /line/5, which the server answers with 500, so the event fails with
            // the response code in its message.
            EventResult failed = publish(gateway, "http", "{\"v\": 5}");
            assertEquals(EventResult.Status.ERROR, failed.status());
            assertEquals("Bad response: code=500", failed.errorMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aZeroConnectTimeoutStartsAndTheSocketTimeoutFailsASlowAnswer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Sleeps 2000 ms, well past the 200 ms socketTimeout configured below.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // A connectionTimeout of 0 must still let the stream start; no type is given here.
        var http = handler("ignition.http", """
            {"url": {"type": "STATIC", "data": "http://localhost:%d/"}, "body": {"type": "STATIC", "data": "{}"},
             "connectionTimeout": 0, "socketTimeout": 200}""".formatted(server.getAddress().getPort()));
        try (var gateway = start(projects, "slow", stream(http))) {
            // The slow answer fails the event with this exact message.
            assertEquals("request timed out", publish(gateway, "slow", "{}").errorMessage());
        } finally {
            server.stop(0);
        }
    }
}
