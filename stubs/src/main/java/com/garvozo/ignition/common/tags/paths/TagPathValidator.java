// Stand-in for the host platform's TagPathValidator: parses each path and checks, by reading the
// provider's root path through the tag manager, that its provider exists (Bad_NotFound: it does not).
package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TagPathValidator {

    public enum Quality {
        GOOD(false),
        UNVALIDATED(false),
        INVALID_PATH(true),
        PROVIDER_NOT_FOUND(true);

        private final boolean error;

        Quality(boolean error) {
            this.error = error;
        }

        public boolean isError() {
            return error;
        }
    }

    /**
     * A path as written, what it parsed to (null if it did not) and the verdict, with a message
     * for errors.
     */
    public record ValidatedTagPath(String path, TagPath tagPath, Quality quality, String message) {

        public static ValidatedTagPath unvalidated(String path) {
            return new ValidatedTagPath(path, null, Quality.UNVALIDATED, null);
        }
    }

    private final TagManager tagManager;

    public TagPathValidator(TagManager tagManager) {
        this.tagManager = tagManager;
    }

    /**
     * One entry per distinct path, in the order given. Blocks while the provider roots are read.
     */
    public Map<String, ValidatedTagPath> validate(List<String> paths) {
        Map<String, TagPath> parsed = new HashMap<>();
        Map<String, String> parseErrors = new HashMap<>();
        // One read of each distinct provider root.
        List<String> sources = new ArrayList<>();
        List<TagPath> roots = new ArrayList<>();
        for (String path : paths) {
            try {
                TagPath tagPath = TagPathParser.parse(path);
                parsed.put(path, tagPath);
                if (!sources.contains(tagPath.getSource())) {
                    sources.add(tagPath.getSource());
                    roots.add(new BasicTagPath(tagPath.getSource(), List.of()));
                }
            } catch (IOException e) {
                parseErrors.put(path, e.getMessage());
            }
        }

        List<QualifiedValue> rootValues = roots.isEmpty() ? List.of() : tagManager.readAsync(roots).join();
        Map<String, Boolean> sourceExists = new HashMap<>();
        for (int i = 0; i < sources.size(); i++) {
            sourceExists.put(sources.get(i), !QualityCode.Bad_NotFound.is(rootValues.get(i).getQuality()));
        }

        Map<String, ValidatedTagPath> result = new LinkedHashMap<>();
        for (String path : paths) {
            TagPath tagPath = parsed.get(path);
            if (tagPath == null) {
                result.put(path, new ValidatedTagPath(path, null, Quality.INVALID_PATH, parseErrors.get(path)));
            } else if (sourceExists.get(tagPath.getSource())) {
                result.put(path, new ValidatedTagPath(path, tagPath, Quality.GOOD, null));
            } else {
                String message = tagPath.getSource() == null
                    ? "The path names no tag provider"
                    : "Tag provider '" + tagPath.getSource() + "' does not exist";
                result.put(path, new ValidatedTagPath(path, tagPath, Quality.PROVIDER_NOT_FOUND, message));
            }
        }
        return result;
    }
}
