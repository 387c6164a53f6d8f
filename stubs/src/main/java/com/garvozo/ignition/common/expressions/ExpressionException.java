// Stand-in for the host platform's ExpressionException: an expression that cannot be parsed or
// evaluated.
package com.garvozo.ignition.common.expressions;

public class ExpressionException extends Exception {

    public ExpressionException(String message) {
        super(message);
    }

    public ExpressionException(String message, Throwable cause) {
        super(message, cause);
    }
}
