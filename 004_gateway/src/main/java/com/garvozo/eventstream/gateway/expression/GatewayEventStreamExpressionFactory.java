/*
 * Creates expressions for one set of encoders and one context, and keeps each one so they can be
 * started and stopped together. Expressions created after startup are started at once, while those
 * created before wait for startup. The list and the started flag change only under the instance
 * lock, so create can run alongside startup or shutdown.
 */
package com.garvozo.eventstream.gateway.expression;

import com.garvozo.eventstream.gateway.api.expression.EventStreamExpression;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpressionFactory;
import com.garvozo.eventstream.gateway.encoding.EncoderRegistry;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.model.CommonContext;

import java.util.ArrayList;
import java.util.List;

public class GatewayEventStreamExpressionFactory implements EventStreamExpressionFactory {
    private final EncoderRegistry encoders;
    private final CommonContext commonContext;
    /**
     * Never shrinks; shutdown stops the expressions but keeps them, so a later startup starts them
     * again.
     */
    private final List<GatewayEventStreamExpression> expressions = new ArrayList<>();
    private boolean started;

    public GatewayEventStreamExpressionFactory(
        EncoderRegistry encoders,
        CommonContext commonContext
    ) {
        this.encoders = encoders;
        this.commonContext = commonContext;
    }

    /**
     * A new factory on the same encoders and context, for one stream, so that stopping a stream
     * stops only its own expressions.
     */
    public GatewayEventStreamExpressionFactory newFactory() {
        return new GatewayEventStreamExpressionFactory(encoders, commonContext);
    }

    @Override
    public EventStreamExpression create(ExpressionValue field, String sourceHint)
        throws Exception {
        // Parsing happens outside the lock; only registering and starting are guarded.
        GatewayEventStreamExpression expression = GatewayEventStreamExpression.create(
            encoders,
            commonContext,
            field,
            sourceHint
        );
        synchronized (this) {
            expressions.add(expression);
            // Checked under the lock so a concurrent startup or shutdown cannot miss this
            // expression.
            if (started) {
                expression.startup();
            }
        }

        return expression;
    }

    public void startup() {
        synchronized (this) {
            started = true;
            expressions.forEach(GatewayEventStreamExpression::startup);
        }
    }

    public void shutdown() {
        synchronized (this) {
            started = false;
            expressions.forEach(GatewayEventStreamExpression::shutdown);
        }
    }
}
