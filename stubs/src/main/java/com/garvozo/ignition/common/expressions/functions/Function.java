// Stand-in for the host platform's expression Function: what an expression calls by name, with
// the values of its arguments.
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public interface Function {

    /**
     * @param context the context the calling expression is connected to
     */
    QualifiedValue execute(CommonContext context, Object[] args) throws Exception;
}
