// Stand-in for the host platform's QualifiedValue: a value with its quality and timestamp.
package com.garvozo.ignition.common.model.values;

import java.util.Date;

public interface QualifiedValue {

    QualifiedValue INITIAL_VALUE = new BasicQualifiedValue(null, QualityCode.Uncertain_InitialValue, new Date());

    QualifiedValue EXPRESSION_EVAL_ERROR = new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval, new Date());

    Object getValue();

    QualityCode getQuality();

    Date getTimestamp();

    /**
     * The same value, stamped now, whose quality carries the given diagnostic message.
     */
    QualifiedValue derive(String diagnosticMessage);
}
