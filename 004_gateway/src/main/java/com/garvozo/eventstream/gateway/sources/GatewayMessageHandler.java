/*
 * Sends each event to a named gateway message handler in a project. onStartup compiles the
 * configured project, message-handler name, payload and property values into expressions. handle
 * then walks the events in order: for each one it evaluates those expressions, rejects a blank
 * project or handler name, and dispatches the payload as a PyDictionary along with the property
 * strings. Test mode runs every evaluation and check but stops before encoding and dispatch.
 * onStartup must run before handle, because the expression fields stay null until it does.
 */
package com.garvozo.eventstream.gateway.sources;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.config.handler.GatewayMessageHandlerConfig;
import com.garvozo.eventstream.encoder.EncoderException;
import com.garvozo.eventstream.gateway.api.EventStreamContext;
import com.garvozo.eventstream.gateway.api.EventStreamHandler;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpression;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpressionFactory;
import com.garvozo.eventstream.gateway.encoding.PyDictionaryEncoder;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.script.message.MessageDispatchManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyDictionary;

public class GatewayMessageHandler implements EventStreamHandler {

    public static final String ID = "ignition.gatewayMessage";

    public static Factory createFactory(MessageDispatchManager dispatchManager) {
        return new Factory() {
            @Override
            public HandlerDescriptor getDescriptor() {
                return new HandlerDescriptor(
                    ID,
                    BundleUtil.i18n("EventStream.Handler.GatewayMessage.Title"),
                    BundleUtil.i18n("EventStream.Handler.GatewayMessage.Description")
                );
            }

            @Override
            public EventStreamHandler create(EventStreamContext context, JsonObject jsonConfig) {
                return new GatewayMessageHandler(
                    dispatchManager::dispatch,
                    GatewayMessageHandlerConfig.fromJson(jsonConfig)
                );
            }
        };
    }

    private final Dispatcher dispatcher;
    private final GatewayMessageHandlerConfig config;

    // expressions
    private final Map<String, EventStreamExpression> propertyExpressions = new LinkedHashMap<>();
    private EventStreamExpression projectExpression;
    private EventStreamExpression messageHandlerExpression;
    private EventStreamExpression payloadExpression;

    public GatewayMessageHandler(
        Dispatcher dispatcher,
        GatewayMessageHandlerConfig config) {

        this.dispatcher = dispatcher;
        this.config = config;
    }

    @Override
    public void onStartup(EventStreamExpressionFactory expressionFactory) throws Exception {
        projectExpression = expressionFactory.create(config.project(), "project");
        messageHandlerExpression = expressionFactory.create(config.messageHandler(), "messageHandler");
        payloadExpression = expressionFactory.create(config.payload(), "payload");

        for (GatewayMessageHandlerConfig.Property property : config.properties()) {
            propertyExpressions.put(
                property.key(),
                expressionFactory.create(property.value(), "property[%s]".formatted(property.key()))
            );
        }
    }

    @Override
    public void handle(List<EventPayload> events, boolean testMode) throws Exception {
        // Stops at the first failing event. Events before it have already been dispatched, and
        // those after it are not processed.
        for (EventPayload event : events) {
            handleEvent(event, testMode);
        }
    }

    private void handleEvent(EventPayload event, boolean testMode) throws ExpressionException {
        String project = projectExpression.evaluateTyped(event, String.class);
        String messageHandler = messageHandlerExpression.evaluateTyped(event, String.class);
        // All three expressions are evaluated before the blank checks, so an evaluation error is
        // raised ahead of a blank-value error.
        JsonObject payload = payloadExpression.evaluateTyped(event, JsonObject.class);

        if (StringUtils.isBlank(project)) {
            throw new IllegalArgumentException("Project was null or blank.");
        }

        if (StringUtils.isBlank(messageHandler)) {
            throw new IllegalArgumentException("MessageHandler was null or blank.");
        }

        // Properties is a Hashtable, which rejects null values. A property expression that
        // evaluates to null therefore fails the event with a NullPointerException.
        Properties properties = new Properties();
        for (Map.Entry<String, EventStreamExpression> entry : propertyExpressions.entrySet()) {
            properties.put(entry.getKey(), entry.getValue().evaluateTyped(event, String.class));
        }

        // Returning here means test mode reports the same evaluation and blank-value errors as a
        // live run, but never encodes or dispatches.
        if (testMode) {
            return;
        }

        PyDictionary pyPayload;
        try {
            pyPayload = (PyDictionary) PyDictionaryEncoder.INSTANCE.encode(payload);
        } catch (EncoderException ex) {
            // Encoding failures are rethrown as ExpressionException to fit this method's declared
            // exception.
            throw new ExpressionException("Unable to encode payload to PyDictionary", ex);
        }

        // The list returned by dispatch is not used.
        dispatcher.dispatch(project, messageHandler, pyPayload, properties);
    }

    /**
     * Mirrors the dispatch signature of MessageDispatchManager so the factory can pass a method
     * reference.
     */
    public interface Dispatcher {
        List<String> dispatch(String projectName, String messageHandler, PyDictionary payload, Properties properties);
    }

}
