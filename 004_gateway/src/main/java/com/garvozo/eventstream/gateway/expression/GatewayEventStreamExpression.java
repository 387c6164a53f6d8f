/*
 * Wraps one configured field of an event stream as an expression evaluated against each event.
 * create uses a constant empty string for blank fields, a StaticExpression for static text, and a
 * parsed expression for expression text, each with its own parse context. evaluate pushes the
 * event into that context and runs the expression. evaluateTyped then checks quality and converts
 * the value, with a registered encoder for the target type or by generic coercion. startup must
 * connect and start the expression before evaluations can see events, because bound references
 * receive input only once started.
 */
package com.garvozo.eventstream.gateway.expression;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpression;
import com.garvozo.eventstream.gateway.encoding.EncoderFactory;
import com.garvozo.eventstream.gateway.encoding.EncoderRegistry;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import org.jetbrains.annotations.NotNull;

public class GatewayEventStreamExpression implements EventStreamExpression {
    /**
     * One parser shared by every instance.
     */
    private static final ELParserHarness PARSER = new ELParserHarness();

    /**
     * Used for blank fields and shared by every instance; it always yields the empty string.
     */
    private static final Expression EMPTY_EXPRESSION = new AbstractExpression() {
        @Override
        public @NotNull QualifiedValue execute() {
            return BasicQualifiedValue.fromObject("");
        }

        public String getOpName() {
            return null;
        }
    };

    private final EncoderRegistry encoders;
    private final CommonContext context;
    private final EventStreamParseContext parseContext;
    private final Expression expression;
    private final String sourceHint;

    public static GatewayEventStreamExpression create(
        EncoderRegistry encoders,
        CommonContext context,
        ExpressionValue field,
        String sourceHint
    ) throws Exception {
        // A fresh parse context for each expression, so setInput on one expression reaches only
        // that expression's bound references.
        EventStreamParseContext parseContext = new EventStreamParseContext(context);
        Expression expression = field.isBlank()
            ? EMPTY_EXPRESSION
            : createExpression(field, parseContext, sourceHint);
        return new GatewayEventStreamExpression(
            encoders,
            context,
            parseContext,
            expression,
            sourceHint
        );
    }

    private static Expression createExpression(
        ExpressionValue field,
        EventStreamParseContext parseContext,
        String sourceHint
    ) throws Exception {
        return switch (field.type()) {
            // Static text is returned as it is, without parsing.
            case STATIC -> new StaticExpression(field.data());
            case EXPRESSION -> {
                try {
                    yield PARSER.parse(field.data(), parseContext);
                } catch (Exception ex) {
                    // Parse failures are rethrown with the source hint so the message names the
                    // field that failed.
                    throw new ExpressionException("Unable to parse '%s' field.".formatted(
                        sourceHint), ex);
                }
            }
            default -> throw new IllegalArgumentException("Unexpected field type '%s'".formatted(
                field.type().name()));
        };
    }

    private static class StaticExpression extends AbstractExpression {
        private final String value;

        private StaticExpression(String value) {
            this.value = value;
        }

        @Override
        public @NotNull QualifiedValue execute() {
            return BasicQualifiedValue.fromObject(value);
        }

        public String getOpName() {
            return null;
        }
    }

    GatewayEventStreamExpression(
        EncoderRegistry encoders,
        CommonContext context,
        EventStreamParseContext parseContext,
        Expression expression,
        String sourceHint
    ) {
        this.encoders = encoders;
        this.context = context;
        this.parseContext = parseContext;
        this.expression = expression;
        this.sourceHint = sourceHint;
    }

    @Override
    public String sourceHint() {
        return sourceHint;
    }

    @Override
    public QualifiedValue evaluate(EventPayload payload) throws ExpressionException {
        // setInput must come before execute, because the bound references read the payload stored
        // by this call.
        parseContext.setInput(payload);
        return expression.execute();
    }

    @Override
    public <T> T evaluateTyped(EventPayload event, Class<T> clazz)
        throws IllegalArgumentException, ExpressionException {
        QualifiedValue value = evaluate(event);
        // Only good-quality values are converted; the initial value or an evaluation error throws
        // here with its quality.
        if (value.getQuality().isGood()) {
            try {
                // An encoder registered for the target type wins over generic coercion, and it is
                // created with no config, so it uses its defaults.
                EncoderFactory encoder = encoders.factoryByType(clazz);
                if (encoder != null) {
                    return (T) encoder.create(null).encode(value.getValue());
                }
                return (T) TypeUtilities.coerceGeneric(value.getValue(), clazz);
            } catch (Exception ex) {
                // Any failure while converting, including an encoder error, becomes an
                // IllegalArgumentException naming the target type and the field.
                throw new IllegalArgumentException(
                    "EventStreamExpression unable to extract %s for '%s', %s".formatted(
                        clazz.getSimpleName(),
                        sourceHint,
                        ex.getMessage()
                    ));
            }
        } else {
            throw new IllegalArgumentException(
                "EventStreamExpression unable to extract %s for '%s', quality='%s'".formatted(
                    clazz.getSimpleName(),
                    sourceHint,
                    value.getQuality()
                ));
        }
    }

    public void startup() {
        // Connecting comes before startup so the expression has the context when its references
        // and functions start.
        expression.connect(context, null);
        expression.startup();
    }

    public void shutdown() {
        expression.shutdown();
    }
}
