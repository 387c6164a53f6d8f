// Stand-in for the host platform's FunctionFactory: the functions an expression may call, by name.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.expressions.functions.Function;

public interface FunctionFactory {

    /**
     * The function with the name, or null when there is none.
     */
    Function getFunction(String name);
}
