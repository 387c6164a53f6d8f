/*
 * Turns multi-line tag path text into attributed text for an editor. It first publishes every path
 * as unvalidated, then replaces that with validator results computed through a background
 * executor. New text enters through setTagPaths or initialize, which stamps it with a timestamp
 * instance. processNext then starts a chain in which validateTagPathsAsync runs the validator, and
 * its callback submits results only while that timestamp is still the latest and no edit has
 * started. While a chain runs, setTagPaths only queues the newest entry in latestTagPaths, and the
 * chain's callback picks it up afterwards.
 */
package com.garvozo.eventstream.designer.sources.tageventsource;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.tags.paths.TagPathValidator;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.gui.attributetextpane.painters.InfoBoxPainter;
import com.garvozo.ignition.designer.gui.attributetextpane.painters.WavyUnderlinePainter;
import com.garvozo.ignition.designer.mvvm.DefaultViewModelSwingWorkerExecutor;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.ViewModelSwingWorkerExecutor;
import com.garvozo.ignition.designer.mvvm.binders.swing.AttributeSpan;
import com.garvozo.ignition.designer.mvvm.binders.swing.AttributedText;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.text.SimpleAttributeSet;

import org.apache.commons.lang3.tuple.Pair;

/**
 *
 * Processes text document changes, updates the target with processed results.
 * <p>
 * Ensures that asynchronous validation results are applied only when there is no more
 * recent user input, and that throughout modifications, optimistically shown results
 * are not immediately replaced by validation results.
 */
class ValidationProcessor {

    private final LoggerEx logger = LoggerEx.newBuilder().build(ValidationProcessor.class);

    /**
     * Runs each validation off the calling thread and hands its result or exception to the
     * completion callback given with it.
     */
    private final ViewModelSwingWorkerExecutor executor = new DefaultViewModelSwingWorkerExecutor();
    private final TagPathValidator validator;
    /**
     * Receives every published attributed text. Its last emission is only logged here; change
     * detection relies on lastSubmittedResult instead.
     */
    private final PropertyPublisher<AttributedText> tagPaths;

    /**
     * Set once the user edits text that differs from the last submitted result. While true,
     * finished validations are not applied and the chain stops instead of picking up queued input.
     * setTagPaths clears it.
     */
    private final AtomicBoolean textStarted = new AtomicBoolean(false);
    /**
     * Compared with == rather than equals, so only the exact instance
     * passed to setTagPaths counts as current. An equal but distinct LocalDateTime is treated as
     * outdated.
     */
    private final AtomicReference<LocalDateTime> latestTagPathsTimestamp = new AtomicReference<>(LocalDateTime.now());
    /**
     * Newest input not yet taken by processNext, and null once consumed. A non-null value at the
     * end of a validation means more text arrived meanwhile.
     */
    private TagPathEntry latestTagPaths = null;
    /**
     * True while a validation chain is active. setTagPaths then only replaces latestTagPaths
     * instead of starting another chain.
     */
    private boolean asyncValidationIsInProgress = false;
    /**
     * Last result pushed to tagPaths and the baseline for deciding whether new text or an edit is
     * a real change; it is null before the first submit.
     */
    private Result lastSubmittedResult = null;

    public ValidationProcessor(TagPathValidator validator, PropertyPublisher<AttributedText> tagPaths) {
        this.tagPaths = tagPaths;
        this.validator = validator;
    }

    /**
     * Initializes with given tag path strings.
     *
     * @param tagPaths tag path strings.
     */
    void initialize(List<String> tagPaths) {
        logger.debugf("Initializing: %s", tagPaths);
        // Joins with the platform line separator so toTagPathStrings splits it back into the same
        // list; for example, ["a", "b"] becomes a two-line text.
        String tags = String.join(System.lineSeparator(), tagPaths);
        setTagPaths(tags, LocalDateTime.now());
    }

    /**
     * Sets the flag indicating text manipulation has started.
     *
     * @param tagPaths updated attributed text.
     */
    void onTextStarted(AttributedText tagPaths) {
        // An edit that leaves the text equal to the last submitted result does not count. Before
        // anything has been submitted, nothing is flagged.
        if (lastSubmittedResult != null && !tagPaths.equals(lastSubmittedResult.text)) {
            logger.debugf("OnTextStarted:%n%s, old=%n%s<END>", tagPaths, lastSubmittedResult.text);
            textStarted.set(true);
        }
    }

    /**
     * Sets the tag paths text.
     *
     * @param tagPaths new tag paths text.
     * @param timestamp timestamp associated with the change.
     */
    public void setTagPaths(String tagPaths, LocalDateTime timestamp) {
        // Cleared before the comparison, so a committed change, even one skipped as unchanged,
        // lets later validation results apply again.
        textStarted.set(false);
        logger.debugf("Setting tag paths: %s, old=%s, textStarted=%s",
                tagPaths, this.tagPaths.lastEmission().text(), textStarted.get());
        String tagPathsStringForComparison = getTagPathsStringForComparison();
        // Identical text records no new timestamp, so any validation in flight stays current. With
        // nothing submitted yet the baseline is the empty string, so an empty first input is
        // skipped too.
        if (tagPaths.equals(tagPathsStringForComparison)) {
            // Not a change
            return;
        }
        setTagPathsInternal(tagPaths, timestamp);
    }

    private void setTagPathsInternal(String tagPaths, LocalDateTime timestamp) {
        // Recording this exact instance makes every older entry stale for the identity checks in
        // submitPaths and the validation callback.
        this.latestTagPathsTimestamp.set(timestamp);
        this.latestTagPaths = new TagPathEntry(timestamp, toTagPathStrings(tagPaths));
        if (!asyncValidationIsInProgress) {
            asyncValidationIsInProgress = true;
            // processNext publishes the paths as unvalidated right away, and that publish starts
            // the background validation.
            processNext();
        }
    }

    private String getTagPathsStringForComparison() {
        String tagPathsStringForComparison;
        if (lastSubmittedResult != null) {
            tagPathsStringForComparison = lastSubmittedResult.text.text();
        } else {
            tagPathsStringForComparison = "";
            logger.debugf("Comparison string to: ''");
        }
        return tagPathsStringForComparison;
    }

    private Result toAttributedText(
        TagPathEntry entry,
        Map<String, TagPathValidator.ValidatedTagPath> map,
        LocalDateTime timestamp
    ) {
        // Paths missing from the map are shown as unvalidated, and any such path triggers a
        // background validation of the whole entry. Because the path list is never empty,
        // processNext's empty map always leads to one.
        Result result = createAttributedText(entry.paths(), map, timestamp);
        if (result.needsAdditionalValidation) {
            asyncValidationIsInProgress = true;
            validateTagPathsAsync(entry);
        }
        return result;
    }

    private void validateTagPathsAsync(TagPathEntry entry) {
        logger.debugf("Validating async: %s", entry.paths());
        executor.execute(
            () -> Pair.of(entry, validator.validate(entry.paths)),
            (pair, exception) -> {
                // A failed validation is only logged; the chain below still continues with any
                // queued input.
                if (exception == null) {
                    TagPathEntry validatedTagPathEntry = pair.getLeft();
                    Map<String, TagPathValidator.ValidatedTagPath> validatedMap = pair.getRight();

                    logger.debugf(
                        "Validated: validated=%s, latest=%s, textStarted=%s",
                        validatedTagPathEntry.timestamp,
                        latestTagPathsTimestamp.get(),
                        textStarted
                    );
                    // Applied only if the validated entry is still the latest by identity and no
                    // edit has begun; otherwise the result is dropped without notice.
                    if (validatedTagPathEntry.timestamp == latestTagPathsTimestamp.get() && !textStarted.get()) {
                        logger.debugf("Set validated paths: %s", tagPaths);
                        submitPaths(validatedTagPathEntry, validatedMap, validatedTagPathEntry.timestamp);
                    }
                } else {
                    logger.error("Failed to validate tag paths", exception);
                }

                // Continue with input that arrived during validation, whether it succeeded or
                // failed. Otherwise end the chain.
                if (latestTagPaths != null && !textStarted.get()) {
                    // In case there was another request to validate
                    processNext();
                } else {
                    // Ending the chain here lets the next setTagPaths start a new one. Input
                    // queued during an edit waits for that call.
                    asyncValidationIsInProgress = false;
                }
            }
        );
    }

    private void processNext() {
        // Consumes the queued entry. Both callers only get here with latestTagPaths non-null.
        TagPathEntry currentInput = latestTagPaths;
        latestTagPaths = null;
        // An empty map marks every path unvalidated, giving immediate feedback before the
        // validator runs.
        submitPaths(currentInput, Map.of(), currentInput.timestamp);
    }

    private void submitPaths(
        TagPathEntry entry,
        Map<String, TagPathValidator.ValidatedTagPath> map,
        LocalDateTime timestamp
    ) {
        // Entries replaced by newer input while waiting are dropped before any attributes are
        // built.
        if (entry.timestamp != latestTagPathsTimestamp.get()) {
            // Will not use outdated input
            return;
        }
        Result result = toAttributedText(entry, map, timestamp);
        // Only a still-current result becomes the new comparison baseline and is published.
        if (entry.timestamp == latestTagPathsTimestamp.get()) {
            this.lastSubmittedResult = result;
            logger.debugf("Submitting: %s", result);
            this.tagPaths.submitDistinct(result.text);
        }
    }

    /**
     * Builds one attribute span per path while tracking a running offset. For ["a/b", "cd"] the
     * spans start at 0 (length 3) and 4 (length 2): the offset advances by the path length plus
     * one for the separator. No separator follows the last path.
     */
    private Result createAttributedText(
        List<String> tagPathStrings,
        Map<String, TagPathValidator.ValidatedTagPath> validatedPaths,
        LocalDateTime timestamp
    ) {
        ArrayList<AttributeSpan> attributeSpans = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();

        boolean needsAdditionalValidation = false;

        int index = 0;
        for (int i = 0; i < tagPathStrings.size(); i++) {
            String tagPathString = tagPathStrings.get(i);
            TagPathValidator.ValidatedTagPath validatedTagPath = validatedPaths.get(tagPathString);
            // A path the validator did not report is treated as unvalidated and flags the result
            // for another validation pass.
            if (validatedTagPath == null) {
                validatedTagPath = TagPathValidator.ValidatedTagPath.unvalidated(tagPathString);
                needsAdditionalValidation = true;
            }
            SimpleAttributeSet attribute = createAttributes(validatedTagPath);
            attributeSpans.add(new AttributeSpan(attribute, index, tagPathString.length()));
            index += tagPathString.length();
            stringBuilder.append(tagPathString);
            if (i < tagPathStrings.size() - 1) {
                stringBuilder.append(System.lineSeparator());
                index++;
            }
        }

        return new Result(
            new AttributedText(stringBuilder.toString(), attributeSpans, timestamp),
            needsAdditionalValidation
        );
    }

    /**
     * Limit -1 keeps trailing empty strings: "a" followed by a separator gives ["a", ""], and an
     * empty text gives [""], so the list is never empty.
     */
    public static List<String> toTagPathStrings(String text) {
        return Arrays.asList(text.split(System.lineSeparator(), -1));
    }

    /**
     * Stores the validated path itself under its class key. It adds an error-coloured wavy
     * underline for error qualities, or a Base800 one for unvalidated paths, plus an info box when
     * there is a message. A valid path without a message gets no underline.
     */
    private SimpleAttributeSet createAttributes(TagPathValidator.ValidatedTagPath tagPath) {
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        attributes.addAttribute(TagPathValidator.ValidatedTagPath.class, tagPath);
        if (tagPath.quality().isError()) {
            attributes.addAttribute(WavyUnderlinePainter.class, IgnitionLookAndFeel.Colors.IndicatorError);
        } else if (tagPath.quality() == TagPathValidator.Quality.UNVALIDATED) {
            attributes.addAttribute(WavyUnderlinePainter.class, IgnitionLookAndFeel.Colors.Base800);
        }
        if (tagPath.message() != null) {
            attributes.addAttribute(InfoBoxPainter.class, tagPath.message());
        }
        return attributes;
    }

    /**
     * Pairs the paths with the timestamp instance that identifies their input for the staleness
     * checks.
     */
    private record TagPathEntry(LocalDateTime timestamp, List<String> paths) {}

    /**
     * needsAdditionalValidation is true when at least one path had no validator result.
     */
    private record Result(AttributedText text, boolean needsAdditionalValidation) {}
}
