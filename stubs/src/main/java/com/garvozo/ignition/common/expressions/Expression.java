// Stand-in for the host platform's Expression: a parsed expression (or a part of one) that is
// connected to a context, started, evaluated with execute, and shut down.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public interface Expression {

    /**
     * Gives the expression the context its functions use (the tag manager); the owner is not
     * used by the stand-in.
     */
    void connect(CommonContext context, Object owner);

    void startup();

    void shutdown();

    QualifiedValue execute();
}
