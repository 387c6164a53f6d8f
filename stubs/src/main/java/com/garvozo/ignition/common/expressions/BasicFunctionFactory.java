// Stand-in for the host platform's BasicFunctionFactory: functions registered by name, in front of
// those of an optional parent factory.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.expressions.functions.Function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BasicFunctionFactory implements FunctionFactory {

    private final FunctionFactory parent;
    private final Map<String, Function> functions = new ConcurrentHashMap<>();

    /**
     * @param parent asked for names this factory does not have; may be null
     */
    public BasicFunctionFactory(FunctionFactory parent) {
        this.parent = parent;
    }

    /**
     * Registers the function under the name. The category (the group the host's designer lists
     * it under) is not kept by the stand-in.
     *
     * @param replace whether the function may replace one this factory already has under the name
     * @throws IllegalArgumentException when the name is taken here and replace is false
     */
    public synchronized void addFunction(String name, String category, Function function, boolean replace) {
        if (!replace && functions.containsKey(name)) {
            throw new IllegalArgumentException("A function named '%s' is already registered".formatted(name));
        }
        functions.put(name, function);
    }

    @Override
    public Function getFunction(String name) {
        Function function = functions.get(name);
        return function != null || parent == null ? function : parent.getFunction(name);
    }
}
