// Stand-in for the host platform's ExpressionParseContext: what the parser asks for the
// expressions behind "{...}" references and for the functions that may be called.
package com.garvozo.ignition.common.expressions;

public interface ExpressionParseContext {

    /**
     * The expression for the reference written as "{path}".
     */
    Expression createBoundExpression(String path);

    FunctionFactory getFunctionFactory();
}
