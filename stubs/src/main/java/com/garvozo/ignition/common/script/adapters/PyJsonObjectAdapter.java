// Stand-in for the host platform's PyJsonObjectAdapter: shows a JSON object to scripts as a
// dictionary whose values are converted to Python values.
package com.garvozo.ignition.common.script.adapters;

import com.garvozo.ignition.common.TypeUtilities;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

public class PyJsonObjectAdapter extends PyDictionary {

    public PyJsonObjectAdapter(JsonObject json) {
        json.entrySet().forEach(e -> __setitem__(Py.newUnicode(e.getKey()), toPy(e.getValue())));
    }

    public static PyObject toPy(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return Py.None;
        }
        if (element.isJsonObject()) {
            return new PyJsonObjectAdapter(element.getAsJsonObject());
        }
        if (element.isJsonArray()) {
            var list = new PyList();
            element.getAsJsonArray().forEach(e -> list.append(toPy(e)));
            return list;
        }
        var primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return Py.newBoolean(primitive.getAsBoolean());
        }
        if (primitive.isNumber()) {
            return TypeUtilities.gsonToPy(primitive);
        }
        return Py.newUnicode(primitive.getAsString());
    }
}
