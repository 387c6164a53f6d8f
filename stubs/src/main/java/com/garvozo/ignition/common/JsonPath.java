// Stand-in for the host platform's JsonPath: a path into a JSON-like tree written as
// "event.data.items[0].name", a list of keys that are names (String) or array indexes (Integer).
package com.garvozo.ignition.common;

import java.util.ArrayList;
import java.util.List;

public final class JsonPath {

    private final List<Object> keys;

    private JsonPath(List<Object> keys) {
        this.keys = List.copyOf(keys);
    }

    /**
     * Names are separated by dots; "[n]" after a name (or at the start) is an index.
     *
     * @throws IllegalArgumentException for an empty name, a bad index or an unclosed bracket
     */
    public static JsonPath parse(String path) {
        String text = path.trim();
        List<Object> keys = new ArrayList<>();
        int i = 0;
        boolean expectName = !text.startsWith("[");
        while (i < text.length() || expectName) {
            if (expectName) {
                int end = i;
                while (end < text.length() && ".[]".indexOf(text.charAt(end)) < 0) {
                    end++;
                }
                if (end == i) {
                    throw new IllegalArgumentException("Empty name at %d in path '%s'".formatted(i, path));
                }
                keys.add(text.substring(i, end));
                i = end;
                expectName = false;
            } else if (text.charAt(i) == '.') {
                i++;
                expectName = true;
            } else if (text.charAt(i) == '[') {
                int close = text.indexOf(']', i);
                if (close < 0) {
                    throw new IllegalArgumentException("Missing ']' in path '%s'".formatted(path));
                }
                try {
                    keys.add(Integer.parseInt(text.substring(i + 1, close).trim()));
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Bad index '%s' in path '%s'".formatted(text.substring(i + 1, close), path));
                }
                i = close + 1;
            } else {
                throw new IllegalArgumentException("Unexpected '%s' at %d in path '%s'".formatted(text.charAt(i), i, path));
            }
        }
        return new JsonPath(keys);
    }

    /**
     * One single-key path per key, in order.
     */
    public JsonPath[] getPathElements() {
        return keys.stream().map(key -> new JsonPath(List.of(key))).toArray(JsonPath[]::new);
    }

    /**
     * The first key: a String name or an Integer index.
     */
    public Object getKey() {
        return keys.getFirst();
    }

    /**
     * The path below the key at the index: its keys after that one.
     */
    public JsonPath getSubPath(int index) {
        return new JsonPath(keys.subList(index + 1, keys.size()));
    }

    /**
     * The keys from the start index up to, not including, the end index.
     */
    public JsonPath getSubPath(int start, int end) {
        return new JsonPath(keys.subList(start, end));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Object key : keys) {
            if (key instanceof Integer index) {
                text.append('[').append(index).append(']');
            } else {
                text.append(text.isEmpty() ? "" : ".").append(key);
            }
        }
        return text.toString();
    }
}
