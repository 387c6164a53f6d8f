// Stand-in for the host platform's RequestContext: a route request's path and query parameters.
package com.garvozo.ignition.gateway.dataroutes;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

public record RequestContext(HttpServletRequest request, Map<String, String> pathParameters) {

    /**
     * A path parameter first, then a query parameter; null when neither is given.
     */
    public String getParameter(String name) {
        var value = pathParameters.get(name);
        return value != null ? value : request.getParameter(name);
    }
}
