/*
 * Sends each event as an HTTP POST or PUT request whose URL, body and header values come from
 * expressions. onStartup builds one HttpClient with the configured cookie policy and connect
 * timeout, then compiles the expressions. handle calls send for each event in order. send
 * evaluates the expressions and builds a request with JSON Accept and Content-type headers.
 * Outside test mode it sends the request synchronously and throws on any status outside 200 to
 * 299.
 */
package com.garvozo.eventstream.gateway.handlers;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.config.handler.HttpHandlerConfig;
import com.garvozo.eventstream.gateway.api.EventStreamContext;
import com.garvozo.eventstream.gateway.api.EventStreamHandler;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpression;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpressionFactory;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.gson.JsonObject;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpHandler implements EventStreamHandler {

    private final EventStreamContext context;
    private final HttpHandlerConfig config;

    /**
     * One client per handler, created in onStartup. When cookies are enabled, its cookie store
     * carries over across every request this handler sends.
     */
    private HttpClient client;
    private EventStreamExpression urlExpression;
    private EventStreamExpression bodyExpression;
    /**
     * Maps each header name to its value expression. If the config has duplicate names, only the
     * last row's expression is kept.
     */
    private final Map<String, EventStreamExpression> headers = new HashMap<>();

    public static EventStreamHandler.Factory createFactory() {
        return new EventStreamHandler.Factory() {
            @Override
            public HandlerDescriptor getDescriptor() {
                return new HandlerDescriptor(
                    "ignition.http",
                    BundleUtil.i18n("EventStream.Handler.HTTP.Title"),
                    BundleUtil.i18n("EventStream.Handler.HTTP.Description")
                );
            }

            @Override
            public EventStreamHandler create(
                EventStreamContext context,
                JsonObject jsonConfig
            ) throws Exception {
                return new HttpHandler(context, HttpHandlerConfig.fromJson(jsonConfig));
            }
        };
    }

    public HttpHandler(EventStreamContext context, HttpHandlerConfig config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public void onStartup(
        EventStreamExpressionFactory expressionFactory
    ) throws Exception {
        // A null store makes CookieManager use its default in-memory store. ACCEPT_NONE stores no
        // cookies from responses.
        CookiePolicy cookiePolicy = config.cookiesEnabled() ? CookiePolicy.ACCEPT_ALL : CookiePolicy.ACCEPT_NONE;
        HttpClient.Builder builder = HttpClient.newBuilder()
            .cookieHandler(new CookieManager(null, cookiePolicy));
        // A connect timeout of 0 (the designer's lowest) waits for the connection without limit.
        if (config.connectTimeoutMs() > 0) {
            builder.connectTimeout(Duration.of(config.connectTimeoutMs(), ChronoUnit.MILLIS));
        }
        client = builder.build();

        urlExpression = expressionFactory.create(config.url(), "url");
        bodyExpression = expressionFactory.create(config.body(), "body");
        for (HttpHandlerConfig.Header header : config.headers()) {
            headers.put(
                header.key(),
                expressionFactory.create(header.value(), "row '%s' within Headers".formatted(header.key()))
            );
        }
    }

    @Override
    public void handle(List<EventPayload> events, boolean testMode) throws Exception {
        // Events go out one at a time. A failure on one event stops the rest of the batch, and
        // earlier requests have already been sent.
        for (EventPayload event : events) {
            send(event, testMode);
        }
    }

    private void send(EventPayload event, boolean testMode) throws ExpressionException, InterruptedException, IOException {
        String url = urlExpression.evaluateTyped(event, String.class);
        String body = bodyExpression.evaluateTyped(event, String.class);

        // URI.create throws IllegalArgumentException when the evaluated URL is not a valid URI.
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(url))
            .setHeader("Accept", "application/json")
            .setHeader("Content-type", "application/json");
        // A socket timeout of 0 waits for the response without limit.
        if (config.socketTimeoutMs() > 0) {
            requestBuilder.timeout(Duration.of(config.socketTimeoutMs(), ChronoUnit.MILLIS));
        }

        HttpRequest.BodyPublisher bodyPublisher = HttpRequest.BodyPublishers.ofString(body);
        switch (config.type()) {
            case POST -> requestBuilder.POST(bodyPublisher);
            case PUT -> requestBuilder.PUT(bodyPublisher);
        }

        // Configured headers are applied after the defaults, and setHeader overwrites, so a row
        // named Accept or Content-type replaces the JSON default.
        for (var header : headers.entrySet()) {
            final String key = header.getKey();
            requestBuilder.setHeader(key, headers.get(key).evaluateTyped(event, String.class));
        }

        // Because this return comes late, test mode still evaluates every expression and builds
        // the URI, so bad expressions or URLs are reported, but no request is made.
        if (testMode) {
            // Stop here if this is a test
            return;
        }

        HttpResponse.BodyHandler<String> bodyHandler = HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8);
        // Blocks until the full response arrives or until the socket timeout expires, if one is
        // set.
        HttpResponse<String> response = client.send(requestBuilder.build(), bodyHandler);
        // For example, a 404 counts as a failure, and so does a 302, because the client is built
        // without a redirect policy. The exception is logged at debug and rethrown to the caller.
        if (!isSuccess(response)) {
            IllegalStateException exception = new IllegalStateException("Bad response: code=%s".formatted(response.statusCode()));
            context.logger().debug("Bad response.", exception);
            throw exception;
        }

        context.logger().trace(response.body());
    }

    /**
     * True for any status from 200 through 299 inclusive; 199 and 300 both fail.
     */
    private boolean isSuccess(HttpResponse<?> response) {
        int statusCode = response.statusCode();
        return statusCode >= 200 && statusCode < 300;
    }
}
