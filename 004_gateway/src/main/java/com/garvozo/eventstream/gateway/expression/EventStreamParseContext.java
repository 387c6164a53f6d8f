/*
 * Supplies the bound references that let expressions read the current event. Each reference
 * becomes an InputExpression, which joins inputObservers on startup and leaves on shutdown.
 * setInput pushes a payload to every joined reference before evaluation, and execute then walks
 * the reference's path. A path must begin with event, followed by data or metadata. Metadata is
 * walked as a map; data is walked as a JSON tree or a Jython object through the matching
 * extractor, or returned whole if it is neither. The function factory adds a tag function built
 * with the flag true over the context's own functions.
 */
package com.garvozo.eventstream.gateway.expression;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.BasicFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.TagFunction;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.python.core.PyObject;

public class EventStreamParseContext implements ExpressionParseContext {
    private static final JsonObjectElementExtractor JSON_EXTRACTOR =
        new JsonObjectElementExtractor();
    private static final PyDictionaryElementExtractor PY_EXTRACTOR =
        new PyDictionaryElementExtractor();
    private static final MetadataElementExtractor METADATA_EXTRACTOR =
        new MetadataElementExtractor();

    /**
     * Holds only started references, so one that was never started, or was shut down, receives no
     * input.
     */
    private final List<Consumer<EventPayload>> inputObservers = new ArrayList<>();

    private final CommonContext context;

    public EventStreamParseContext(CommonContext context) {
        this.context = context;
    }

    public void setInput(EventPayload payload) {
        // A reference started after this call sees no payload until the next call.
        inputObservers.forEach(observer -> observer.accept(payload));
    }

    @Override
    public Expression createBoundExpression(String path) throws RuntimeException {
        return new InputExpression(path);
    }

    @Override
    public FunctionFactory getFunctionFactory() {
        // A new factory on each call, layered over the context's functions, so this "tag" entry
        // overrides the parent's.
        return new ReadModeTagFunctionFactory(context.getExpressionFunctionFactory());
    }

    private static class ReadModeTagFunctionFactory extends BasicFunctionFactory {
        private ReadModeTagFunctionFactory(FunctionFactory parent) {
            super(parent);
            addFunction("tag", "", new TagFunction(true), false);
        }
    }

    private class InputExpression extends AbstractExpression
        implements Consumer<EventPayload> {
        /**
         * Stays null until the first setInput reaches this reference.
         */
        @Nullable
        private EventPayload input = null;
        @Nullable
        private final JsonPath jsonPath;

        private InputExpression(String path) {
            JsonPath tempPath;
            try {
                tempPath = JsonPath.parse(path);
            } catch (IllegalArgumentException ex) {
                // An unparsable path is not a parse failure: the expression is still created, and
                // execute returns the initial value.
                tempPath = null;
            }
            this.jsonPath = tempPath;
        }

        @Override
        public void accept(EventPayload payload) {
            this.input = payload;
        }

        @Override
        public void startup() {
            super.startup();

            inputObservers.add(this);
        }

        @Override
        public void shutdown() {
            super.shutdown();

            inputObservers.remove(this);
        }

        @Override
        public @NotNull QualifiedValue execute() {
            // Before any input arrives, or with a path that could not be parsed, the result is the
            // initial placeholder value rather than an error.
            if (input == null || jsonPath == null) {
                return QualifiedValue.INITIAL_VALUE;
            } else if (jsonPath.getPathElements().length < 1
                || !"event".equals(jsonPath.getPathElements()[0].getKey())) {
                return QualifiedValue.EXPRESSION_EVAL_ERROR.derive(
                    "Unknown reference to %s. References should start with 'event'".formatted(
                        jsonPath.getPathElements()[0].getKey()
                    )
                );
            } else if (jsonPath.getPathElements().length < 2) {
                return QualifiedValue.EXPRESSION_EVAL_ERROR.derive("Missing key for 'data' or 'metadata'");
            }
            // The second path element chooses the root to walk: the event's data or its metadata.
            Object secondKey = jsonPath.getPathElements()[1].getKey();
            if ("data".equals(secondKey)) {
                return extractData(jsonPath.getSubPath(1), input.getData());
            } else if ("metadata".equals(secondKey)) {
                return extractMetadata(jsonPath.getSubPath(1), input.getMetadata());
            } else {
                return QualifiedValue.EXPRESSION_EVAL_ERROR.derive(
                    "Unknown reference to %s. 2nd element should be 'data' or 'metadata'".formatted(
                        secondKey
                    )
                );
            }

        }

        public String getOpName() {
            return null;
        }

        private QualifiedValue extractMetadata(
            JsonPath path,
            Map<String, Object> metadata
        ) {

            // Metadata is always walked through the map extractor.
            return extractItem("event.metadata", path, metadata, METADATA_EXTRACTOR);
        }

        private QualifiedValue extractData(JsonPath path, Object data) {

            if (data instanceof JsonElement json) {
                return extractItem("event.data", path, json, JSON_EXTRACTOR);
            } else if (data instanceof PyObject pyObject) {
                return extractItem("event.data", path, pyObject, PY_EXTRACTOR);
            } else {
                // Data that is neither JSON nor a Jython object is returned as it is, and any
                // further path elements are not applied.
                return BasicQualifiedValue.fromObject(data);
            }
        }

        private <T> QualifiedValue extractItem(
            String pathPrefix,
            JsonPath jsonPath,
            T root,
            ElementExtractor<T> extractor
        ) {
            JsonPath[] pathElements = jsonPath.getPathElements();

            T currentElement = root;
            // Starts empty and, after each step, becomes the part of the path walked so far, so
            // error messages show how far the walk got.
            Object parentKey = "";
            for (int i = 0; i < pathElements.length; i++) {
                Object key = pathElements[i].getKey();
                try {
                    currentElement = extractItemAtKey(pathPrefix,
                        extractor,
                        currentElement,
                        parentKey,
                        key
                    );
                } catch (IllegalArgumentException ex) {
                    // A type mismatch along the path becomes an evaluation error carrying the
                    // thrown message, instead of escaping from execute.
                    return QualifiedValue.EXPRESSION_EVAL_ERROR.derive(ex.getMessage());
                }
                parentKey = jsonPath.getSubPath(0, i + 1);
                // A missing key or a JSON null anywhere along the path stops the walk with a
                // Missing element error that names the walked path.
                if (extractor.isNull(currentElement)) {
                    return QualifiedValue.EXPRESSION_EVAL_ERROR.derive(
                        "Missing element. path='%s.%s'".formatted(
                            pathPrefix,
                            parentKey
                        )
                    );
                }
            }
            // Primitive leaves are converted to Java values; maps and arrays are returned as the
            // extractor's own objects.
            Object finalElement = extractor.isPrimitive(currentElement)
                ? extractor.toJava(currentElement)
                : currentElement;

            return BasicQualifiedValue.fromObject(finalElement);
        }

        private <T> T extractItemAtKey(
            String pathPrefix,
            ElementExtractor<T> extractor,
            T element,
            Object path,
            Object key
        ) {
            // Integer keys must step into an array and string keys into a map. Otherwise an
            // IllegalArgumentException names the expected kind and the actual class.
            if (key instanceof Integer index) {
                if (extractor.isArray(element)) {
                    return extractor.extractIndex(element, index);
                } else {
                    String clazz = element.getClass().getSimpleName();
                    throw new IllegalArgumentException(
                        "Expected %s but was %s. path='%s.%s'".formatted(
                            extractor.arrayName(),
                            clazz,
                            pathPrefix,
                            path
                        )
                    );
                }
            } else if (key instanceof String stringKey) {
                if (extractor.isMap(element)) {
                    return extractor.extractKey(element, stringKey);
                } else {
                    String clazz = element.getClass().getSimpleName();
                    throw new IllegalArgumentException(
                        "Expected %s but was %s. path='%s.%s'".formatted(
                            extractor.mapName(),
                            clazz,
                            pathPrefix,
                            key
                        )
                    );
                }
            } else {
                // A key that is neither an index nor a name fails with its class name.
                throw new IllegalArgumentException(
                    "Unexpected key type %s".formatted(key.getClass().getSimpleName())
                );
            }
        }
    }
}
