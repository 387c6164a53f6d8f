/*
 * Serves two read-only JSON endpoints over the event stream manager: a per-project status summary
 * and the diagnostics of streams in one project. Route handlers read request parameters, delegate
 * to Logic, and turn any RouteException into an HTTP error response carrying its code and message.
 * Logic first checks the manager, which may be null, then reads stream descriptions and
 * diagnostics from it and maps them into the ProjectStatus and EventStreamRouteDiagnostics
 * records. One shared Gson instance renders both responses and writes StageState values through
 * StageStateSerializer.
 */
package com.garvozo.eventstream.gateway.web.api.v1;

import com.google.common.collect.HashMultimap;
import com.garvozo.eventstream.EventStreamDescription;
import com.garvozo.eventstream.EventStreamDiagnostics;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.gateway.EventStreamManager;
import com.garvozo.eventstream.rpc.StageStateSerializer;
import com.garvozo.eventstream.stage.StageDiagnostics;
import com.garvozo.eventstream.stage.StageState;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.metro.utils.StringUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

public class EventStreamRoutes {
    /**
     * May be null; every Logic entry point checks it and answers with status 502 instead of
     * failing on it.
     */
    private final @Nullable EventStreamManager manager;
    private final RouteGroup routes;

    private static final String API_GROUP = "Event Streams";
    private static final String TAG = "streams-info";
    /**
     * Used by both routes as item serializer and renderer; the adapter decides how StageState
     * values inside diagnostics are written.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(StageState.class, new StageStateSerializer())
            .create();

    public EventStreamRoutes(@Nullable EventStreamManager manager, RouteGroup routes) {
        this.manager = manager;
        this.routes = routes;
    }

    /**
     * Registers the OpenAPI group and both routes on the route group; both routes require READ
     * permission and disable caching.
     */
    public void mount() {
        this.routes.addOpenApiGroup(API_GROUP, TAG);

        // Declares project as the searchable field of each returned ProjectStatus.
        this.routes.newRoute("/api/v1/streams/status")
                .itemListHandler(this::getStatus)
                .itemSerializer(GSON)
                .searchFields("project")
                .renderer(GSON::toJson)
                .method(HttpMethod.GET)
                .type("application/json")
                .renderer(GSON::toJson)
                .requirePermission(PermissionType.READ)
                .openApi(api -> api
                        .tag(TAG)
                        .summary("Get general event stream status")
                        .description("Get general status of all event streams")
                        .response(200, "Event Stream status info returned successfully",
                                "application/json", SchemaUtil.fromType(ProjectStatus.class))
                        .response(502, "Event Stream module not found"))
                .nocache()
                .mount();

        // The project comes from the path segment; an optional path parameter narrows the result
        // to one stream, and path is the searchable field.
        this.routes.newRoute("/api/v1/streams/details/:project")
                .itemListHandler(this::getDiagnostics)
                .itemSerializer(GSON)
                .searchFields("path")
                .method(HttpMethod.GET)
                .type("application/json")
                .renderer(GSON::toJson)
                .requirePermission(PermissionType.READ)
                .openApi(api -> api
                        .tag(TAG)
                        .summary("Get event stream details")
                        .description("Fetches detailed diagnostics and metrics for a given event stream in a project.")
                        .pathParameter("project", "The project name", JsonType.STRING)
                        .response(200, "Event Stream details returned successfully",
                                "application/json", SchemaUtil.fromType(EventStreamDiagnostics.class))
                        .response(502, "Event Stream module not found")
                        .response(400, "Project name is required")
                )
                .nocache()
                .mount();
    }

    /**
     * On a RouteException the status code and message are written to the response with sendError,
     * and null is returned as the item list.
     */
    private List<ProjectStatus> getStatus(RequestContext request, HttpServletResponse response) throws IOException {
        try {
            return Logic.getProjectSummaries(manager);
        } catch (RouteException ex) {
            response.sendError(ex.getCode(), ex.getMessage());
            return null;
        }
    }

    private List<EventStreamRouteDiagnostics> getDiagnostics(RequestContext request, HttpServletResponse response) throws IOException {
        // path is optional; when it is null or blank, every stream of the project is listed.
        var project = request.getParameter("project");
        var path = request.getParameter("path");

        try {
            return Logic.getDiagnostics(manager, project, path);
        } catch (RouteException ex) {
            response.sendError(ex.getCode(), ex.getMessage());
            return null;
        }
    }

    /**
     * Flattened view of one stream's diagnostics, with stage diagnostics grouped under the keys
     * source, stages and handlers.
     */
    record EventStreamRouteDiagnostics(String project, String path, String state, Map<String, List<StageDiagnostics>> stageDiagnostics) {
        static EventStreamRouteDiagnostics from(EventStreamDiagnostics diagnostics) {
            //Group stage diagnostics into 3 categories: source, stages and handlers
            var stageGrouped = new HashMap<String, List<StageDiagnostics>>();
            stageGrouped.put("source", List.of(diagnostics.getStageDiagnostics("source")));
            // Fixed pipeline order of two encoders, filter, transform and batch, each looked up by
            // its exact stage name.
            stageGrouped.put("stages", List.of(diagnostics.getStageDiagnostics("encoder-1"),
                    diagnostics.getStageDiagnostics("filter"),
                    diagnostics.getStageDiagnostics("transform"),
                    diagnostics.getStageDiagnostics("encoder-2"),
                    diagnostics.getStageDiagnostics("batch"))
            );
            // Handler stages have no fixed names; any stage whose name starts with handler is
            // collected, in the iteration order of the diagnostics map values.
            stageGrouped.put("handlers", diagnostics.stageDiagnostics().values().stream().filter(it -> it.name().startsWith("handler")).toList());

            return new EventStreamRouteDiagnostics(diagnostics.project(), diagnostics.path(), diagnostics.state(), stageGrouped);
        }
    }

    /**
     * eventsPerSecond holds the integer mean of the streams' source rates, not their sum; see
     * createProjectStatus.
     */
    record ProjectStatus(String project, int totalCount, int eventsPerSecond, int faultedCount, int disabledCount) {}

    static class Logic {
        /**
         * Builds one status per distinct project name, matched case-sensitively; the result
         * follows the multimap's hash order, so it is not sorted.
         */
        public static List<ProjectStatus> getProjectSummaries(@Nullable EventStreamManager manager) throws RouteException {
            verifyManager(manager);

            var allEventStreams = manager.listAllEventStreams();
            // HashMultimap keeps a set per key, so a description equal to one already added is
            // counted only once.
            var multimap = HashMultimap.<String, EventStreamDescription>create();

            for (EventStreamDescription description : allEventStreams) {
                multimap.put(description.project(), description);
            }

            return multimap.keySet().stream()
                    .map(project -> createProjectStatus(manager, project, multimap.get(project))).toList();
        }

        public static List<EventStreamRouteDiagnostics> getDiagnostics(@Nullable EventStreamManager manager, String project, String path) throws RouteException {
            verifyManager(manager);

            // Checked right after the manager check, so a missing or blank project yields status
            // 400.
            if (StringUtils.isBlank(project)) {
                throw new RouteException(400, "Project name is required");
            }

            // An exact lookup returns one element, or an empty list when the manager has no
            // diagnostics for that project and path.
            if (!StringUtils.isBlank(path)) {
                var diagnostics = manager.getDiagnostics(project, path);
                return diagnostics != null ? List.of(EventStreamRouteDiagnostics.from(diagnostics)) : List.of();
            }

            // Matches streams whose project equals the request ignoring case, looks up diagnostics
            // with the stream's own spelling, and drops streams that have none.
            return manager.listAllEventStreams()
                    .stream()
                    .filter(desc -> desc.project().equalsIgnoreCase(project))
                    .map(desc -> manager.getDiagnostics(desc.project(), desc.path()))
                    .filter(Objects::nonNull)
                    .map(EventStreamRouteDiagnostics::from)
                    .toList();
        }

        /**
         * Counts faulted and disabled streams by state and averages the source stage's
         * received.1min metric over every stream in the project.
         */
        private static ProjectStatus createProjectStatus(EventStreamManager manager, String project,
                                                         Collection<EventStreamDescription> eventStreams) {
            int totalCount = eventStreams.size();
            int eventsPerSecond = 0;
            int faultedCount = 0;
            int disabledCount = 0;

            for (var stream : eventStreams) {
                // A stream counts as faulted or disabled, never both; any other state adds to
                // neither count.
                if (stream.state() == EventStreamState.FAULTED) {
                    faultedCount++;
                } else if (stream.state() == EventStreamState.DISABLED) {
                    disabledCount++;
                }

                var diagnostics = manager.getDiagnostics(stream.project(), stream.path());
                // A stream without diagnostics, a source stage or its rate (a faulted source has no
                // metrics) adds nothing to the sum but still counts in totalCount.
                var sourceDiags = diagnostics != null ? diagnostics.getStageDiagnostics("source") : null;
                if (sourceDiags != null && sourceDiags.metrics().get("received.1min") != null) {
                    // Each rate goes through intValue before summing, so any fraction is lost per
                    // stream rather than once on the total.
                    eventsPerSecond += sourceDiags.metrics().get("received.1min").intValue();
                }
            }

            // totalCount cannot be zero because each project key comes from at least one
            // description; integer division truncates, e.g. rates 4, 3 and 0 over three streams
            // give 7 / 3 = 2.
            return new ProjectStatus(project, totalCount, eventsPerSecond / totalCount, faultedCount, disabledCount);
        }

        /**
         * Throws a 502 RouteException when the manager is null, so callers can dereference it
         * afterwards.
         */
        private static void verifyManager(@Nullable EventStreamManager manager) {
            if (manager == null) {
                throw new RouteException(502, "Event stream manager is unavailable.");
            }
        }
    }

    /**
     * Unchecked exception carrying an HTTP status code and message; both handlers catch it and
     * pass the two values to sendError.
     */
    static class RouteException extends RuntimeException {
        private final int code;
        /**
         * Kept in its own field and returned by the getMessage override, since the constructor
         * does not pass it to the superclass.
         */
        private final String message;

        RouteException(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }


        @Override
        public String getMessage() {
            return message;
        }
    }
}
