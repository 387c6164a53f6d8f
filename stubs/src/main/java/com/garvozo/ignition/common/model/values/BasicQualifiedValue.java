// Stand-in for the host platform's BasicQualifiedValue: the plain, immutable QualifiedValue.
package com.garvozo.ignition.common.model.values;

import java.util.Date;

public class BasicQualifiedValue implements QualifiedValue {

    private final Object value;
    private final QualityCode quality;
    private final Date timestamp;

    public BasicQualifiedValue(Object value, QualityCode quality, Date timestamp) {
        this.value = value;
        this.quality = quality;
        this.timestamp = timestamp;
    }

    /**
     * A QualifiedValue is returned as is; anything else becomes a Good value stamped now.
     */
    public static QualifiedValue fromObject(Object value) {
        if (value instanceof QualifiedValue qualifiedValue) {
            return qualifiedValue;
        }
        return new BasicQualifiedValue(value, QualityCode.Good, new Date());
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public QualityCode getQuality() {
        return quality;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public QualifiedValue derive(String diagnosticMessage) {
        return new BasicQualifiedValue(value, quality.withDiagnosticMessage(diagnosticMessage), new Date());
    }

    @Override
    public String toString() {
        return value + " [" + quality + "] at " + timestamp.toInstant();
    }
}
