/*
 * Checks each non-blank line of a tag path text against a tag manager and reports an outcome per
 * path through a diagnostic callback. Lines are parsed first, and unparseable lines are reported
 * as errors. A path ending in a wildcard becomes a read of its parent's tag type property. All
 * remaining paths are read in one batch, each result is classified by index into a good or warning
 * message, and the callback is then finished.
 */
package com.garvozo.eventstream.designer.sources.tageventsource.tagpathseditor;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.designer.gui.AbstractDiagnosticAction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

class DiagnosticsLogic {

    /**
     * Bundle keys for localized warnings; the raw line or the parsed path is passed as the message
     * argument.
     */
    public static final String PATH_DOESNT_SUPPORT_NESTED_TAGS =
        "TagChangeEditor.Diagnostics.PathDoesntSupportNestedTags";
    public static final String INVALID_SUBSCRIPTION_PATH = "TagChangeEditor.Diagnostics.InvalidSubscriptionPath";
    private final TagManager manager;

    public DiagnosticsLogic(@Nonnull TagManager tagManager) {
        manager = tagManager;
    }

    public void runDiagnostics(String inputString, AbstractDiagnosticAction.Callback callback) {
        BufferedReader reader = new BufferedReader(new StringReader(inputString));
        // rawPaths and paths are filled together, so index i in each, and in the read results,
        // refers to the same line.
        List<String> rawPaths = new ArrayList<>();
        List<TagPath> paths = new ArrayList<>();

        try {
            String line;
            int count = 0;

            while ((line = reader.readLine()) != null) {

                // Blank lines are skipped and not counted, so a text of only blank lines produces
                // the no-paths warning.
                if (StringUtils.isBlank(line)) {
                    continue;
                }

                // Counted before parsing, so input whose lines all fail to parse still avoids the
                // no-paths warning.
                count++;

                try {
                    TagPath parsedTagPath = TagPathParser.parse(line); // may throw IOException
                    rawPaths.add(line);
                    if (parsedTagPath.getLastPathComponent().endsWith("*")) {
                        paths.add(new PropertyAlteredTagPath(parsedTagPath.getParentPath(), WellKnownTagProps.TagType));
                    } else {
                        paths.add(parsedTagPath);
                    }
                } catch (IOException ex) {
                    // A failed line is reported and left out of both lists, keeping them aligned.
                    callback.error(BundleUtil.i18n("TagChangeEditor.Diagnostics.InvalidPath", line, ex.getMessage()));
                }
            }

            @SuppressWarnings("unchecked")
            List<QualifiedValue> results = Futures.getSafe(manager.readAsync(paths));
            // Results are matched to paths by position, so a null or differently sized list
            // reports one error and skips every per-path message.
            if (results == null || paths.size() != results.size()) {
                callback.error("Tag Paths request size did not match gateway results.");
            } else {
                IntStream.range(0, paths.size()).forEach(i -> {
                    QualifiedValue qualifiedValue = results.get(i);
                    String rawPath = rawPaths.get(i);
                    TagPath tagPath = paths.get(i);
                    // A TagType property here comes from a wildcard line. Providers are flagged as
                    // invalid subscriptions; unsupported reads, or types other than folder and UDT
                    // instance, are flagged as lacking nested tags.
                    if (WellKnownTagProps.TagType.equals(tagPath.getProperty())) {

                        if (qualifiedValue.getValue() == TagObjectType.Provider) {
                            callback.warning(BundleUtil.i18n(INVALID_SUBSCRIPTION_PATH, rawPath));
                        } else if (QualityCode.Bad_Unsupported.is(qualifiedValue.getQuality())
                            || (qualifiedValue.getValue() != TagObjectType.Folder
                            && qualifiedValue.getValue() != TagObjectType.UdtInstance)
                        ) {
                            callback.warning(BundleUtil.i18n(PATH_DOESNT_SUPPORT_NESTED_TAGS, rawPath));
                        } else if (qualifiedValue.getValue() == TagObjectType.Folder) {
                            if (!rawPath.endsWith("/*") && !rawPath.endsWith("/")) {
                                callback.warning(BundleUtil.i18n(PATH_DOESNT_SUPPORT_NESTED_TAGS, rawPath));
                            } else {
                                callback.good(BundleUtil.i18n("TagChangeEditor.Diagnostics.TagValid", rawPath));
                            }
                        } else {
                            callback.good(BundleUtil.i18n("TagChangeEditor.Diagnostics.TagValid", rawPath));
                        }

                    } else if (QualityCode.Bad_Unsupported.is(qualifiedValue.getQuality())) {
                        // For an ordinary path, an unsupported read is explained by the raw line's
                        // suffix; these messages show the parsed path.
                        if (rawPath.endsWith("/")) {
                            callback.warning(BundleUtil.i18n(INVALID_SUBSCRIPTION_PATH, tagPath));
                        } else if (rawPath.endsWith("*")) {
                            callback.warning(BundleUtil.i18n(PATH_DOESNT_SUPPORT_NESTED_TAGS, tagPath));
                        } else {
                            callback.warning(BundleUtil.i18n(INVALID_SUBSCRIPTION_PATH, tagPath));
                        }

                    } else if (QualityCode.Bad_NotFound.is(qualifiedValue.getQuality())) {
                        // Not-found quality warns; any other quality counts as valid.
                        callback.warning(BundleUtil.i18n("TagChangeEditor.Diagnostics.TagDoesntExist", tagPath));
                    } else {
                        callback.good(BundleUtil.i18n("TagChangeEditor.Diagnostics.TagValid", tagPath));
                    }
                });
            }

            if (count == 0) {
                callback.warning(BundleUtil.i18n("TagChangeEditor.Diagnostics.NoPathsConfigured"));
            }

            // finished is reached on both the normal path and the read failure below.
            callback.finished();
        } catch (IOException e) {
            // Only reading lines from the string raises this here; parse failures are caught per
            // line above.
            callback.error(e.toString());
            callback.finished();
        }
    }

}
