// Stand-in for the host platform's QualityCode: a numbered quality (0-99 good, 100-199 uncertain,
// 200-299 bad, 300+ error) with a name and, once derived, a diagnostic message.
package com.garvozo.ignition.common.model.values;

import java.util.List;
import java.util.Objects;

public final class QualityCode {

    public static final QualityCode Good = new QualityCode(0, "Good", null);
    public static final QualityCode Uncertain_InitialValue = new QualityCode(100, "Uncertain_InitialValue", null);
    public static final QualityCode Bad = new QualityCode(200, "Bad", null);
    public static final QualityCode Bad_NotFound = new QualityCode(201, "Bad_NotFound", null);
    public static final QualityCode Bad_Unsupported = new QualityCode(202, "Bad_Unsupported", null);
    public static final QualityCode Error_ExpressionEval = new QualityCode(300, "Error_ExpressionEval", null);

    private static final List<QualityCode> KNOWN = List.of(
        Good, Uncertain_InitialValue, Bad, Bad_NotFound, Bad_Unsupported, Error_ExpressionEval);

    private final int code;
    private final String name;
    private final String diagnosticMessage;

    private QualityCode(int code, String name, String diagnosticMessage) {
        this.code = code;
        this.name = name;
        this.diagnosticMessage = diagnosticMessage;
    }

    /**
     * The known quality with the given name, ignoring case; an unknown name is Bad.
     */
    public static QualityCode getQualityFor(String name) {
        for (QualityCode quality : KNOWN) {
            if (quality.name.equalsIgnoreCase(name == null ? "" : name.trim())) {
                return quality;
            }
        }
        return Bad;
    }

    /**
     * The known quality with the given code; an unknown code is Bad.
     */
    public static QualityCode getQualityFor(int code) {
        for (QualityCode quality : KNOWN) {
            if (quality.code == code) {
                return quality;
            }
        }
        return Bad;
    }

    QualityCode withDiagnosticMessage(String message) {
        return new QualityCode(code, name, message);
    }

    public boolean isGood() {
        return code < 100;
    }

    /**
     * True when the other quality has the same code, whatever its diagnostic message.
     */
    public boolean is(QualityCode other) {
        return other != null && other.code == code;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualityCode other
            && other.code == code
            && Objects.equals(other.diagnosticMessage, diagnosticMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, diagnosticMessage);
    }

    @Override
    public String toString() {
        return diagnosticMessage == null ? name : name + "(\"" + diagnosticMessage + "\")";
    }
}
