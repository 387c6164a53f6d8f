// Stand-in for the host platform's TagPathParser: reads "[provider]folder/tag" (the provider part
// is optional, "[]" names none, a trailing "/" is ignored, "*" may appear in any component).
package com.garvozo.ignition.common.tags.paths.parser;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class TagPathParser {

    private TagPathParser() {
    }

    /**
     * @throws IOException for a blank path, an unclosed "[", a stray bracket or an empty component
     */
    public static TagPath parse(String path) throws IOException {
        if (path == null || path.isBlank()) {
            throw new IOException("Tag path is empty");
        }
        String rest = path.trim();
        String source = null;
        if (rest.startsWith("[")) {
            int close = rest.indexOf(']');
            if (close < 0) {
                throw new IOException("Missing ']' after the provider in '" + path + "'");
            }
            source = rest.substring(1, close).trim();
            if (source.contains("[")) {
                throw new IOException("Unexpected '[' in the provider of '" + path + "'");
            }
            if (source.isEmpty()) {
                source = null;
            }
            rest = rest.substring(close + 1);
        }

        List<String> components = new ArrayList<>();
        if (!rest.isEmpty()) {
            String[] parts = rest.split("/", -1);
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                if (part.isEmpty()) {
                    if (i > 0 && i == parts.length - 1) {
                        continue;
                    }
                    throw new IOException("Empty path component in '" + path + "'");
                }
                if (part.contains("[") || part.contains("]")) {
                    throw new IOException("Unexpected bracket in component '" + part + "' of '" + path + "'");
                }
                components.add(part);
            }
        }
        return new BasicTagPath(source, components);
    }

    /**
     * As parse, but null for a path that does not parse.
     */
    public static TagPath parseSafe(String path) {
        try {
            return parse(path);
        } catch (IOException e) {
            return null;
        }
    }
}
