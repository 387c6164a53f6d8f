// Stand-in for the host platform's RouteGroup: a module's HTTP routes under its mount alias. A
// route path's ":name" segments are path parameters (URL-decoded); an item list route answers with the
// rendered list, kept to the items whose search fields equal the query parameters given.
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.common.jsonschema.JsonType;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class RouteGroup {

    @FunctionalInterface
    public interface ItemListHandler<T> {
        List<T> handle(RequestContext request, HttpServletResponse response) throws IOException;
    }

    @FunctionalInterface
    public interface Renderer {
        String render(Object value);
    }

    private final List<RouteMounter> routes = new CopyOnWriteArrayList<>();

    public void addOpenApiGroup(String group, String tag) {
    }

    public RouteMounter newRoute(String path) {
        return new RouteMounter(path);
    }

    /**
     * Serves a request whose path within the group is given; false when no route matches.
     */
    public boolean service(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        for (RouteMounter route : routes) {
            var parameters = route.match(path);
            if (parameters != null && route.method.name().equals(request.getMethod())) {
                route.serve(new RequestContext(request, parameters), response);
                return true;
            }
        }
        return false;
    }

    public final class RouteMounter {
        private final String path;
        private ItemListHandler<?> handler;
        private Gson itemSerializer = new Gson();
        private String[] searchFields = new String[0];
        private Renderer renderer;
        private HttpMethod method = HttpMethod.GET;
        private String type = "application/json";
        private boolean nocache;

        private RouteMounter(String path) {
            this.path = path;
        }

        public <T> RouteMounter itemListHandler(ItemListHandler<T> handler) {
            this.handler = handler;
            return this;
        }

        public RouteMounter itemSerializer(Gson itemSerializer) {
            this.itemSerializer = itemSerializer;
            return this;
        }

        public RouteMounter searchFields(String... searchFields) {
            this.searchFields = searchFields;
            return this;
        }

        public RouteMounter renderer(Renderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public RouteMounter method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public RouteMounter type(String type) {
            this.type = type;
            return this;
        }

        /**
         * The permission is ignored in this stub, so any caller reaches the route whether or not
         * it has that access, while the platform's route asks the caller for that access before
         * serving it.
         */
        public RouteMounter requirePermission(PermissionType permission) {
            return this;
        }

        public RouteMounter openApi(Consumer<OpenApi> api) {
            api.accept(new OpenApi());
            return this;
        }

        public RouteMounter nocache() {
            this.nocache = true;
            return this;
        }

        public void mount() {
            routes.add(this);
        }

        private Map<String, String> match(String requestPath) {
            String[] want = path.split("/");
            String[] got = requestPath.split("/");
            if (want.length != got.length) {
                return null;
            }
            var parameters = new HashMap<String, String>();
            for (int i = 0; i < want.length; i++) {
                if (want[i].startsWith(":")) {
                    parameters.put(want[i].substring(1), URLDecoder.decode(got[i].replace("+", "%2B"), StandardCharsets.UTF_8));
                } else if (!want[i].equals(got[i])) {
                    return null;
                }
            }
            return parameters;
        }

        private void serve(RequestContext request, HttpServletResponse response) throws IOException {
            List<?> items = handler.handle(request, response);
            if (items == null || response.isCommitted()) {
                return;
            }
            List<?> found = items.stream().filter(item -> matchesSearch(item, request)).toList();
            if (nocache) {
                response.setHeader("Cache-Control", "no-cache");
            }
            response.setContentType(type);
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(renderer.render(found));
        }

        private boolean matchesSearch(Object item, RequestContext request) {
            JsonElement json = itemSerializer.toJsonTree(item);
            for (String field : searchFields) {
                String wanted = request.request().getParameter(field);
                if (wanted != null && !wanted.isBlank() && json.isJsonObject()) {
                    var value = json.getAsJsonObject().get(field);
                    if (value == null || !value.isJsonPrimitive() || !wanted.equalsIgnoreCase(value.getAsString())) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * The route's API document; the stand-in publishes none.
     */
    public static final class OpenApi {
        public OpenApi tag(String tag) {
            return this;
        }

        public OpenApi summary(String summary) {
            return this;
        }

        public OpenApi description(String description) {
            return this;
        }

        public OpenApi pathParameter(String name, String description, JsonType type) {
            return this;
        }

        public OpenApi response(int code, String description) {
            return this;
        }

        public OpenApi response(int code, String description, String contentType, Object schema) {
            return this;
        }
    }
}
