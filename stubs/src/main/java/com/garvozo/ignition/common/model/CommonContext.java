// Stand-in for the host platform's CommonContext: what gateway and designer hand to expressions.
package com.garvozo.ignition.common.model;

import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.tags.model.TagManager;

public interface CommonContext {

    TagManager getTagManager();

    FunctionFactory getExpressionFunctionFactory();
}
