// Stand-in for the host platform's ELParserHarness: parses expression text with Apache Commons JEXL.
// Each "{path}" reference (outside string literals) becomes a JEXL variable whose value is that of
// the parse context's bound expression; name(args) calls the parse context's function of that
// name. Literals and operators are JEXL's; assignments, loops, lambdas, method calls and object
// creation are refused.
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.JexlInfo;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public class ELParserHarness {

    private static final String REFERENCE_PREFIX = "_ref";

    private static final JexlFeatures FEATURES = new JexlFeatures()
        .script(false)
        .sideEffect(false)
        .sideEffectGlobal(false)
        .loops(false)
        .lambda(false)
        .methodCall(false)
        .newInstance(false)
        .annotation(false)
        .pragma(false)
        .localVar(false);

    private static final JexlEngine JEXL = new JexlBuilder()
        .features(FEATURES)
        .strict(true)
        .silent(false)
        .safe(false)
        .permissions(new JexlPermissions.ClassPermissions(FunctionCall.class))
        .create();

    /**
     * @throws ExpressionException when the text does not parse or names something other than a
     *                             reference or a function
     */
    public Expression parse(String text, ExpressionParseContext parseContext) throws ExpressionException {
        List<Expression> references = new ArrayList<>();
        String jexlText = replaceReferences(text, parseContext, references);
        JexlScript script;
        try {
            script = JEXL.createScript(FEATURES, new JexlInfo("expression", 1, 1), jexlText);
        } catch (JexlException ex) {
            throw new ExpressionException("Unable to parse expression '%s': %s".formatted(text, ex.getMessage()), ex);
        }
        for (List<String> variable : script.getVariables()) {
            if (referenceIndex(variable.getFirst()) < 0) {
                throw new ExpressionException("Unknown name '%s' in expression '%s'".formatted(variable.getFirst(), text));
            }
        }
        return new JexlExpression(text, script, references, parseContext.getFunctionFactory());
    }

    /**
     * Replaces each "{path}" that is not inside a quoted string with " _refN ", N being the
     * index of the bound expression created for the path.
     */
    private static String replaceReferences(String text, ExpressionParseContext parseContext, List<Expression> references)
        throws ExpressionException {
        StringBuilder out = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                out.append(c);
                if (c == '\\' && i + 1 < text.length()) {
                    out.append(text.charAt(++i));
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                out.append(c);
            } else if (c == '{') {
                int close = text.indexOf('}', i);
                if (close < 0) {
                    throw new ExpressionException("Missing '}' after '{' at %d in expression '%s'".formatted(i, text));
                }
                references.add(parseContext.createBoundExpression(text.substring(i + 1, close).trim()));
                out.append(' ').append(REFERENCE_PREFIX).append(references.size() - 1).append(' ');
                i = close;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static int referenceIndex(String name) {
        if (name.startsWith(REFERENCE_PREFIX)) {
            try {
                return Integer.parseInt(name.substring(REFERENCE_PREFIX.length()));
            } catch (NumberFormatException ex) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Numbers JEXL does not know (such as Gson's lazily parsed ones) become Integer, Long,
     * BigInteger or Double.
     */
    private static Object toJexl(Object value) {
        if (value instanceof Number number && !(value instanceof Integer || value instanceof Long
            || value instanceof Double || value instanceof Float || value instanceof Short
            || value instanceof Byte || value instanceof BigInteger || value instanceof BigDecimal)) {
            BigDecimal decimal = new BigDecimal(number.toString());
            if (decimal.scale() > 0 || number.toString().contains("e") || number.toString().contains("E")) {
                return decimal.doubleValue();
            }
            BigInteger integer = decimal.toBigIntegerExact();
            if (integer.bitLength() < 32) {
                return integer.intValue();
            }
            return integer.bitLength() < 64 ? (Object) integer.longValue() : integer;
        }
        return value;
    }

    /**
     * Raised while evaluating when a reference or function gives a value that is not good: the
     * whole expression takes on that value.
     */
    private static final class NotGoodValue extends RuntimeException {
        private final QualifiedValue value;

        private NotGoodValue(QualifiedValue value) {
            super(value.getQuality().toString(), null, false, false);
            this.value = value;
        }
    }

    private static final class JexlExpression extends AbstractExpression {
        private final String text;
        private final JexlScript script;
        private final List<Expression> references;
        private final FunctionFactory functions;

        private JexlExpression(String text, JexlScript script, List<Expression> references, FunctionFactory functions) {
            this.text = text;
            this.script = script;
            this.references = references;
            this.functions = functions;
        }

        @Override
        public void connect(CommonContext context, Object owner) {
            super.connect(context, owner);
            references.forEach(reference -> reference.connect(context, owner));
        }

        @Override
        public void startup() {
            references.forEach(Expression::startup);
        }

        @Override
        public void shutdown() {
            references.forEach(Expression::shutdown);
        }

        /**
         * The value, or the first value that is not good among the references and function
         * results it needed; a JEXL evaluation error gives an Error_ExpressionEval value.
         */
        @Override
        public QualifiedValue execute() {
            try {
                return BasicQualifiedValue.fromObject(script.execute(new Context()));
            } catch (RuntimeException ex) {
                for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
                    if (cause instanceof NotGoodValue notGood) {
                        return notGood.value;
                    }
                }
                return QualifiedValue.EXPRESSION_EVAL_ERROR.derive(
                    "Error evaluating '%s': %s".formatted(text, ex.getMessage()));
            }
        }

        private final class Context implements JexlContext {
            @Override
            public Object get(String name) {
                int index = referenceIndex(name);
                if (index >= 0 && index < references.size()) {
                    return good(references.get(index).execute());
                }
                Function function = functions.getFunction(name);
                return function != null ? new FunctionCall(name, function, getContext()) : null;
            }

            @Override
            public boolean has(String name) {
                int index = referenceIndex(name);
                return (index >= 0 && index < references.size()) || functions.getFunction(name) != null;
            }

            @Override
            public void set(String name, Object value) {
                throw new UnsupportedOperationException("Expressions cannot assign '%s'".formatted(name));
            }
        }
    }

    private static Object good(QualifiedValue value) {
        if (!value.getQuality().isGood()) {
            throw new NotGoodValue(value);
        }
        return toJexl(value.getValue());
    }

    /**
     * What JEXL calls (through its call method) for "name(args)".
     */
    public static final class FunctionCall {
        private final String name;
        private final Function function;
        private final CommonContext context;

        private FunctionCall(String name, Function function, CommonContext context) {
            this.name = name;
            this.function = function;
            this.context = context;
        }

        public Object call(Object... args) throws Exception {
            return good(function.execute(context, args));
        }

        @Override
        public String toString() {
            return name + "()";
        }
    }
}
