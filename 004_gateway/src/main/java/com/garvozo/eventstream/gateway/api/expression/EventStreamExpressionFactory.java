/*
 * Single-method factory that turns an ExpressionValue plus a source hint into an
 * EventStreamExpression.
 */
package com.garvozo.eventstream.gateway.api.expression;

import com.garvozo.ignition.common.expressions.ExpressionValue;

@FunctionalInterface
public interface EventStreamExpressionFactory {

    EventStreamExpression create(ExpressionValue expression, String sourceHint) throws Exception;

}
