// Stand-in for the host platform's SchemaUtil: an API document's schema of a Java type, here the
// type's name and its record components.
package com.garvozo.ignition.gateway.dataroutes.openapi;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SchemaUtil {

    private SchemaUtil() {
    }

    public static Map<String, Object> fromType(Class<?> type) {
        var schema = new LinkedHashMap<String, Object>();
        schema.put("title", type.getSimpleName());
        if (type.isRecord()) {
            var properties = new LinkedHashMap<String, Object>();
            Arrays.stream(type.getRecordComponents()).forEach(c -> properties.put(c.getName(), c.getType().getSimpleName()));
            schema.put("properties", properties);
        }
        return schema;
    }
}
