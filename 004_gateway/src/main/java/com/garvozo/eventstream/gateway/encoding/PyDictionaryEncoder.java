/*
 * Produces a PyDictionary. Dictionaries pass through, other Python mapping objects are copied
 * entry by entry with nested mappings converted recursively, and JSON objects are converted by
 * gsonToPy. Anything else is first turned into JSON by a UTF-8 JsonObjectEncoder. The factory
 * ignores config and always returns the shared instance.
 */
package com.garvozo.eventstream.gateway.encoding;

import com.garvozo.eventstream.encoder.EncoderException;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Nullable;
import org.python.core.PyDictionary;
import org.python.core.PyObject;

public class PyDictionaryEncoder implements EventStreamEncoder {

    public static final EncoderFactory FACTORY = new Factory();

    public static final PyDictionaryEncoder INSTANCE = new PyDictionaryEncoder();

    public static final JsonObjectEncoder JSON_ENCODER = new JsonObjectEncoder(null);

    private static final Gson GSON = new Gson();

    private PyDictionaryEncoder() {

    }

    @Override
    public Object encode(Object data) throws EncoderException {
        // Checked before the general mapping case, so an existing dictionary is returned as is
        // rather than copied.
        if (data instanceof PyDictionary) {
            return data;
        }
        if (data instanceof PyObject pyObject && pyObject.isMappingType()) {
            return pyMappingTypeToDict(pyObject);
        }
        if (data instanceof JsonObject json) {
            return TypeUtilities.gsonToPy(json);
        }

        try {
            // The cast fails if the JSON encoder yields something other than a JsonObject. That
            // ClassCastException is caught below and reported as an EncoderException like any
            // other failure.
            JsonObject json = (JsonObject) JSON_ENCODER.encode(data);
            return TypeUtilities.gsonToPy(json);
        } catch (Exception ex) {
            throw EncoderException.error(data, PyDictionary.class, ex);
        }
    }

    private PyDictionary pyMappingTypeToDict(PyObject pyObject) throws EncoderException {
        PyDictionary pyDict = new PyDictionary();
        List<Pair<PyObject, PyObject>> entries = PyUtilities.streamEntries(pyObject).toList();

        for (Pair<PyObject, PyObject> entry : entries) {
            PyObject key = entry.getKey();
            Object value;

            // Nested mappings go back through encode, so a nested PyDictionary is stored by
            // reference while other mapping types are copied; non-mapping values are stored
            // unchanged.
            if (entry.getValue().isMappingType()) {
                value = encode(entry.getValue());
            } else {
                value = entry.getValue();
            }

            pyDict.put(key, value);
        }

        return pyDict;
    }

    private static final class Factory implements EncoderFactory {

        private static final Descriptor DESCRIPTOR = new Descriptor(
            "ignition.pyDictionary",
            "PyDictionary",
            new JsonObject()
        );

        @Override
        public Descriptor getDescriptor() {

            return DESCRIPTOR;
        }

        @Override
        public EventStreamEncoder create(@Nullable JsonObject config) {

            return INSTANCE;
        }

        @Override
        public Class<?> getType() {

            return PyDictionary.class;
        }
    }
}
