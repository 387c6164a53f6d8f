/*
 * One gateway is shared by all tests, built once in start and closed in stop, on a static temp
 * folder. It holds four streams: demo/Events (running), demo/Off (disabled), demo/Broken (faulted
 * through the unknown source type "nope") and other/Events (running). The tests call the status
 * and details JSON routes, the Event Streams page and its script over HTTP on the host's web
 * server port.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.config.SourceConfig;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The module's web routes and its "Event Streams" page, over HTTP from the host's web server.
 */
class RouteStatusAndPageTest {

    /**
     * The prefix of the module's API routes; the script must also reference API + "status".
     */
    private static final String API = "/data/event-stream/api/v1/streams/";

    @TempDir
    static Path projects;
    static GatewayTestSupport gateway;
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Builds a gatewayEvent stream whose script body is "\treturn True", using
        // RpcDesignerCallsTest's stream helper.
        var events = RpcDesignerCallsTest.stream(new SourceConfig("ignition.gatewayEvent", null), "\treturn True");
        GatewayTestSupport.writeStream(projects, "demo", "Events", events);
        // The same config with enabled set to false.
        GatewayTestSupport.writeStream(projects, "demo", "Off", new EventStreamConfig(false, events.source(), events.sourceEncoder(),
            events.handlers(), events.batch(), events.filter(), events.transform(), events.transformEncoder(), events.onError()));
        GatewayTestSupport.writeStream(projects, "demo", "Broken", RpcDesignerCallsTest.stream(new SourceConfig("nope", null), "\treturn True"));
        GatewayTestSupport.writeStream(projects, "other", "Events", events);
        gateway = new GatewayTestSupport(projects);
        // Waiting for every state here lets the tests read settled counts.
        gateway.awaitState("demo", "Events", EventStreamState.RUNNING);
        gateway.awaitState("demo", "Off", EventStreamState.DISABLED);
        gateway.awaitState("demo", "Broken", EventStreamState.FAULTED);
        gateway.awaitState("other", "Events", EventStreamState.RUNNING);
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
    }

    static HttpResponse<String> get(String path) throws Exception {
        // The port is read from the host, since it is chosen when the host starts.
        var uri = URI.create("http://localhost:%d%s".formatted(gateway.host.getWebServer().getPort(), path));
        return HTTP.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonArray json(String path) throws Exception {
        var response = get(path);
        // A non-200 status fails the test with the response body as its message.
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonArray();
    }

    static JsonObject project(JsonArray status, String project) {
        // Finds a project's entry by name; orElseThrow fails if the project is missing.
        return StreamSupport.stream(status.spliterator(), false).map(JsonElement::getAsJsonObject)
            .filter(p -> p.get("project").getAsString().equals(project)).findFirst().orElseThrow();
    }

    @Test
    void statusCountsAndAveragesEachProject() throws Exception {
        var status = json(API + "status");
        // There are two entries, one for each project folder.
        assertEquals(2, status.size());
        var demo = project(status, "demo");
        // demo has 3 streams (Events, Off, Broken), of which Broken is faulted and Off is
        // disabled.
        assertEquals(List.of(3, 1, 1), List.of(demo.get("totalCount").getAsInt(), demo.get("faultedCount").getAsInt(),
            demo.get("disabledCount").getAsInt()));
        assertEquals(1, project(status, "other").get("totalCount").getAsInt());

        // The one-minute rate of a source is first taken five seconds after its meter starts.
        for (int i = 0; i < 60; i++) {
            // Each get waits for the publish to finish before the next event is sent.
            gateway.manager().publishEvent("demo", "Events", "e" + i, true, null).get();
        }
        GatewayTestSupport.await(() -> {
            try {
                int perSecond = project(json(API + "status"), "demo").get("eventsPerSecond").getAsInt();
                double rate = json(API + "details/demo?path=Events").get(0).getAsJsonObject().getAsJsonObject("stageDiagnostics")
                    .getAsJsonArray("source").get(0).getAsJsonObject().getAsJsonObject("metrics").get("received.1min").getAsDouble();
                // The cast binds before the division, e.g. rate 6.4 gives (int) 6.4 / 3 = 6 / 3 =
                // 2; the rate must reach 3 before perSecond is above 0.
                return perSecond > 0 && perSecond == (int) rate / 3;
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        }, "the demo project's events per second to be its source rates' average");
    }

    @Test
    void detailsOfAProjectAndOfOneStream() throws Exception {
        // The project name "DEMO" still matches demo, and all three of its streams are returned.
        var all = json(API + "details/DEMO");
        assertEquals(List.of("Broken", "Events", "Off"), StreamSupport.stream(all.spliterator(), false)
            .map(d -> d.getAsJsonObject().get("path").getAsString()).sorted().toList());

        // The path "events" matches Events, so the match ignores case.
        var one = json(API + "details/demo?path=events");
        assertEquals(1, one.size());
        var stages = one.get(0).getAsJsonObject().getAsJsonObject("stageDiagnostics");
        assertEquals("RUNNING", one.get(0).getAsJsonObject().get("state").getAsString());
        assertEquals("ignition.gatewayEvent", stages.getAsJsonArray("source").get(0).getAsJsonObject().get("typeId").getAsString());
        // The stream's stageDiagnostics lists five entries under "stages".
        assertEquals(5, stages.getAsJsonArray("stages").size());
        assertEquals("GOOD", stages.getAsJsonArray("handlers").get(0).getAsJsonObject().getAsJsonObject("state").get("state").getAsString());

        // An unknown path returns an empty array with status 200, not an error.
        assertEquals(0, json(API + "details/demo?path=Nope").size());
        // A project name that is blank once decoded (%20) is rejected with 400.
        assertEquals(400, get(API + "details/%20").statusCode());
    }

    @Test
    void pageLoadsTheModuleScript() throws Exception {
        var page = get("/app/services/event-streams");
        assertEquals(200, page.statusCode());
        // The page must include a script tag pointing at the module's script.
        assertTrue(page.body().contains("src=\"/res/event-stream/js/web-ui/event-streams.js\""), page.body());

        var script = get("/res/event-stream/js/web-ui/event-streams.js");
        assertEquals(200, script.statusCode());
        // The script must be served with exactly this content type.
        assertEquals("text/javascript", script.headers().firstValue("Content-Type").orElse(""));
        assertTrue(script.body().contains("\"" + API + "status\""));
    }
}
