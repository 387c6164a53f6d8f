/*
 * Evaluates against one event payload, giving either a QualifiedValue or a value of a requested
 * class; evaluateTyped may also throw IllegalArgumentException.
 */
package com.garvozo.eventstream.gateway.api.expression;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public interface EventStreamExpression {

    String sourceHint();

    QualifiedValue evaluate(EventPayload payload) throws ExpressionException;

    <T> T evaluateTyped(EventPayload payload, Class<T> requestedType)
        throws IllegalArgumentException, ExpressionException;

}
