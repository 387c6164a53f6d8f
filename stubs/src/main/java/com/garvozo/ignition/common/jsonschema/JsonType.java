// Stand-in for the host platform's JsonType: the JSON types an API document can name.
package com.garvozo.ignition.common.jsonschema;

public enum JsonType {
    STRING, NUMBER, INTEGER, BOOLEAN, OBJECT, ARRAY
}
