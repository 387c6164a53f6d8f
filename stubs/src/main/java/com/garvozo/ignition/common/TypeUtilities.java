// Stand-in for the host platform's TypeUtilities: value equality, coercion to a requested type, and
// conversions between Python values, Java values and JSON.
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.script.abc.AbstractJythonMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ClassUtils;
import org.python.core.AbstractDict;
import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyDictionary;
import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PySequenceList;
import org.python.core.PyString;
import org.python.core.PyTuple;

public final class TypeUtilities {

    private TypeUtilities() {
    }

    /**
     * Null-safe equality; arrays are equal when their elements are.
     */
    public static boolean equals(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }

    /**
     * The value as the given type: Python values are made Java first; strings, numbers and
     * booleans convert among themselves (a string is parsed). Null stays null.
     *
     * @throws IllegalArgumentException when the value cannot be had as that type
     */
    public static Object coerceGeneric(Object value, Class<?> type) {
        if (value instanceof PyObject pyObject && !type.isInstance(value)) {
            value = pyToJava(pyObject);
        }
        if (value == null || type.isInstance(value)) {
            return value;
        }
        Class<?> boxed = ClassUtils.primitiveToWrapper(type);
        if (boxed.isInstance(value)) {
            return value;
        }
        if (boxed == String.class) {
            return value.toString();
        }
        if (boxed == Boolean.class) {
            if (value instanceof Number number) {
                return number.doubleValue() != 0;
            }
            String text = value.toString().trim();
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                return Boolean.parseBoolean(text);
            }
            throw cannotCoerce(value, type);
        }
        BigDecimal number;
        if (value instanceof Boolean bool) {
            number = bool ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (value instanceof Number || value instanceof String) {
            try {
                number = new BigDecimal(value.toString().trim());
            } catch (NumberFormatException ex) {
                throw cannotCoerce(value, type);
            }
        } else {
            throw cannotCoerce(value, type);
        }
        if (boxed == Integer.class) {
            return number.intValue();
        } else if (boxed == Long.class) {
            return number.longValue();
        } else if (boxed == Double.class) {
            return number.doubleValue();
        } else if (boxed == Float.class) {
            return number.floatValue();
        } else if (boxed == Short.class) {
            return number.shortValue();
        } else if (boxed == Byte.class) {
            return number.byteValue();
        } else if (boxed == BigDecimal.class || boxed == Number.class) {
            return number;
        } else if (boxed == BigInteger.class) {
            return number.toBigInteger();
        }
        throw cannotCoerce(value, type);
    }

    private static IllegalArgumentException cannotCoerce(Object value, Class<?> type) {
        return new IllegalArgumentException("Cannot coerce %s '%s' to %s".formatted(
            value.getClass().getSimpleName(), value, type.getSimpleName()));
    }

    /**
     * None is null; bool, int, long, float and strings become Boolean, Integer, BigInteger, Double
     * and String; dictionaries become maps and lists or tuples lists, converted all the way down.
     * Anything else is unwrapped as a Java object.
     */
    public static Object pyToJava(PyObject value) {
        if (value == null || value == Py.None) {
            return null;
        }
        if (value instanceof PyBoolean bool) {
            return bool.getBooleanValue();
        }
        if (value instanceof PyInteger integer) {
            return integer.getValue();
        }
        if (value instanceof PyLong pyLong) {
            return pyLong.getValue();
        }
        if (value instanceof PyFloat pyFloat) {
            return pyFloat.getValue();
        }
        if (value instanceof PyString string) {
            return string.getString();
        }
        if (value instanceof AbstractDict || value instanceof AbstractJythonMap) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (PyObject key : value.asIterable()) {
                map.put(pyToJava(key), pyToJava(value.__getitem__(key)));
            }
            return map;
        }
        if (value instanceof PySequenceList || value instanceof PyTuple) {
            List<Object> list = new ArrayList<>();
            for (PyObject item : value.asIterable()) {
                list.add(pyToJava(item));
            }
            return list;
        }
        return value.__tojava__(Object.class);
    }

    /**
     * Objects become dictionaries with unicode keys, arrays lists, and numbers int, long or float
     * by how they are written.
     */
    public static PyObject gsonToPy(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return Py.None;
        }
        if (element.isJsonObject()) {
            PyDictionary dict = new PyDictionary();
            element.getAsJsonObject().entrySet().forEach(e -> dict.__setitem__(Py.newUnicode(e.getKey()), gsonToPy(e.getValue())));
            return dict;
        }
        if (element.isJsonArray()) {
            PyList list = new PyList();
            element.getAsJsonArray().forEach(e -> list.append(gsonToPy(e)));
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return Py.newBoolean(primitive.getAsBoolean());
        }
        if (primitive.isNumber()) {
            String text = primitive.getAsString();
            if (text.contains(".") || text.contains("e") || text.contains("E")) {
                return Py.newFloat(primitive.getAsDouble());
            }
            BigInteger integer = primitive.getAsBigInteger();
            return integer.bitLength() < 32 ? Py.newInteger(integer.intValue()) : Py.newLong(integer);
        }
        return Py.newUnicode(primitive.getAsString());
    }

    /**
     * Dictionaries become objects (keys as strings), lists and tuples arrays, None null, and bool,
     * numbers and strings primitives.
     *
     * @throws IllegalArgumentException for a value that has no JSON form
     */
    public static JsonElement pyToGson(PyObject value) {
        if (value == null || value == Py.None) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof PyBoolean bool) {
            return new JsonPrimitive(bool.getBooleanValue());
        }
        if (value instanceof PyInteger || value instanceof PyLong || value instanceof PyFloat) {
            return new JsonPrimitive((Number) pyToJava(value));
        }
        if (value instanceof PyString string) {
            return new JsonPrimitive(string.getString());
        }
        if (value instanceof AbstractDict || value instanceof AbstractJythonMap) {
            JsonObject object = new JsonObject();
            for (PyObject key : value.asIterable()) {
                String name = key instanceof PyString string ? string.getString() : key.toString();
                object.add(name, pyToGson(value.__getitem__(key)));
            }
            return object;
        }
        if (value instanceof PySequenceList || value instanceof PyTuple) {
            JsonArray array = new JsonArray();
            for (PyObject item : value.asIterable()) {
                array.add(pyToGson(item));
            }
            return array;
        }
        throw new IllegalArgumentException("Cannot convert Python %s to JSON".formatted(value.getType().fastGetName()));
    }
}
