// Stand-in for the host platform's AbstractExpression: an Expression that keeps the context it is
// connected to and has nothing to start or stop.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.model.CommonContext;

public abstract class AbstractExpression implements Expression {

    private CommonContext context;

    @Override
    public void connect(CommonContext context, Object owner) {
        this.context = context;
    }

    protected CommonContext getContext() {
        return context;
    }

    @Override
    public void startup() {
    }

    @Override
    public void shutdown() {
    }
}
