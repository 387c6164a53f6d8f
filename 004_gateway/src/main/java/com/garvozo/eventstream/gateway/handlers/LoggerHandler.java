/*
 * Writes each event as a log message whose logger name and text come from expressions, at the
 * level fixed in the config. onStartup must compile both expressions before handle runs. Loggers
 * come from a static cache shared by every LoggerHandler and keyed by the evaluated name, so
 * handlers that evaluate to the same name share one logger.
 */
package com.garvozo.eventstream.gateway.handlers;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.config.handler.LoggerHandlerConfig;
import com.garvozo.eventstream.gateway.api.EventStreamContext;
import com.garvozo.eventstream.gateway.api.EventStreamHandler;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpression;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpressionFactory;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;

import java.time.Duration;
import java.util.List;

import javax.annotation.Nonnull;

import org.python.google.common.cache.CacheBuilder;
import org.python.google.common.cache.CacheLoader;
import org.python.google.common.cache.LoadingCache;

public class LoggerHandler implements EventStreamHandler {

    public static EventStreamHandler.Factory createFactory() {
        return new EventStreamHandler.Factory() {
            @Override
            public HandlerDescriptor getDescriptor() {
                return new HandlerDescriptor(
                    "ignition.logger",
                    BundleUtil.i18n("EventStream.Handler.Logger.Title"),
                    BundleUtil.i18n("EventStream.Handler.Logger.Description")
                );
            }

            @Override
            public EventStreamHandler create(
                EventStreamContext context,
                JsonObject jsonConfig
            ) throws Exception {
                return new LoggerHandler(context, LoggerHandlerConfig.fromJson(jsonConfig));
            }
        };
    }

    /**
     * Entries expire six hours after their last access, so a name unused for that long gets a new
     * logger on its next use. On a cache miss, the loader builds a fresh LoggerEx for the name.
     */
    private static final LoadingCache<String, LoggerEx> LoggerCache = CacheBuilder.newBuilder()
        .expireAfterAccess(Duration.ofHours(6))
        .build(new CacheLoader<>() {
            @Override
            @Nonnull
            public LoggerEx load(@Nonnull String key) {
                return LoggerEx.newBuilder().build(key);
            }
        });

    private final EventStreamContext context;
    private final LoggerHandlerConfig config;

    private EventStreamExpression nameExpression;
    private EventStreamExpression messageExpression;

    public LoggerHandler(EventStreamContext context, LoggerHandlerConfig config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public void onStartup(
        EventStreamExpressionFactory expressionFactory
    ) throws Exception {
        nameExpression = expressionFactory.create(config.name(), "name");
        messageExpression = expressionFactory.create(config.message(), "message");
    }

    @Override
    public void handle(List<EventPayload> events, boolean testMode) throws Exception {
        // Events are logged in list order; an exception on one event stops the rest of the batch.
        for (EventPayload event : events) {
            logEvent(event, testMode);
        }
    }

    private void logEvent(EventPayload event, boolean testMode) throws Exception {
        // The cache rejects null keys, so a null name fails at the lookup below.
        String name = nameExpression.evaluateTyped(event, String.class);
        String message = messageExpression.evaluateTyped(event, String.class);

        // Test mode evaluates both expressions, so their errors are thrown, but it looks up no
        // logger and writes nothing.
        if (testMode) {
            return;
        }

        // LoadingCache.get wraps a loader failure in ExecutionException, and handle lets that
        // exception propagate.
        LoggerEx logger = LoggerCache.get(name);
        switch (config.logLevel()) {
            case TRACE -> logger.trace(message);
            case DEBUG -> logger.debug(message);
            case INFO -> logger.info(message);
            case WARN -> logger.warn(message);
            case ERROR -> logger.error(message);
            // Any level outside the five listed is reported at debug on the context's logger
            // instead of being thrown.
            default -> context.logger().debug("Unknown LogLevel named %s".formatted(config.logLevel().name()));
        }
    }
}
