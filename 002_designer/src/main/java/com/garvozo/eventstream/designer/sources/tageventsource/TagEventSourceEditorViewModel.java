/*
 * Holds the tag event source settings as observable properties and converts them to and from
 * TagEventSourceConfig JSON. The three trigger booleans map onto an EnumSet of ChangeType, and the
 * skip flag maps directly. The tag path list lives as AttributedText in tagPaths, which is handed
 * to a ValidationProcessor built with a TagPathValidator over the designer's tag manager.
 * initialize must run before onTextStart or setTagPaths, because it creates the processor that
 * both of them delegate to.
 */
package com.garvozo.eventstream.designer.sources.tageventsource;

import com.garvozo.eventstream.config.source.TagEventSourceConfig;
import com.garvozo.eventstream.config.source.TagEventSourceConfig.ChangeType;
import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.EventStreamEditorViewModel;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.tags.paths.TagPathValidator;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;
import com.garvozo.ignition.designer.mvvm.binders.swing.AttributedText;

import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

public class TagEventSourceEditorViewModel implements EventStreamEditorViewModel {
    private final PropertyPublisher<Boolean> valueTrigger;
    private final PropertyPublisher<Boolean> qualityTrigger;
    private final PropertyPublisher<Boolean> timestampTrigger;
    /**
     * Given to the ValidationProcessor in initialize; the view only reads it and sends edits
     * through onTextStart and setTagPaths.
     */
    private final PropertyPublisher<AttributedText> tagPaths;
    private final PropertyPublisher<Boolean> skipInitialValues;

    /**
     * Null until the first initialize call.
     */
    private ValidationProcessor validationProcessor;

    public TagEventSourceEditorViewModel() {
        // Defaults before any config loads: all three triggers on, skip off, empty paths.
        valueTrigger = new PropertyPublisher<>(true);
        qualityTrigger = new PropertyPublisher<>(true);
        timestampTrigger = new PropertyPublisher<>(true);
        tagPaths = new PropertyPublisher<>(AttributedText.EMPTY);
        skipInitialValues = new PropertyPublisher<>(false);
    }

    @Override
    public void initialize(EventStreamContext context, @Nullable JsonObject json) {
        // Created once and reused on later initialize calls, so it keeps the validator built from
        // the first context it was given.
        if (validationProcessor == null) {
            validationProcessor = new ValidationProcessor(
              new TagPathValidator(context.designerContext().getTagManager()), tagPaths
            );
        }

        var config = TagEventSourceConfig.fromJson(json);

        // The loaded path list goes to the same processor that setTagPaths uses for edits from the
        // view.
        validationProcessor.initialize(config.paths());

        // Example: a config with only VALUE sets valueTrigger true and both the quality and
        // timestamp triggers false.
        setChangeTypes(config.changeTypes());

        skipInitialValues.submitDistinct(config.skipInitialValues());
    }

    @Override
    public JsonObject getConfig() {
        // Paths are recovered by parsing the current text back into strings, so the saved list
        // follows what tagPaths last emitted.
        List<String> paths = ValidationProcessor.toTagPathStrings(tagPaths.lastEmission().text());

        EnumSet<ChangeType> types = getChangeTypes();

        // Starts at false, and its view setter takes a primitive boolean.
        Boolean skipInitial = skipInitialValues.lastEmission();

        return new TagEventSourceConfig(paths, types, skipInitial).toJson();
    }

    private void setChangeTypes(EnumSet<ChangeType> changeTypes) {
        valueTrigger.submitDistinct(changeTypes.contains(ChangeType.VALUE));
        qualityTrigger.submitDistinct(changeTypes.contains(ChangeType.QUALITY));
        timestampTrigger.submitDistinct(changeTypes.contains(ChangeType.TIMESTAMP));
    }

    private EnumSet<ChangeType> getChangeTypes() {
        EnumSet<ChangeType> set = EnumSet.noneOf(ChangeType.class);

        // Boolean.TRUE.equals treats a null emission as unticked instead of failing on unboxing.
        // Example: with value and timestamp ticked and quality not, the result is {VALUE,
        // TIMESTAMP}; with nothing ticked, the set is empty.
        if (Boolean.TRUE.equals(valueTrigger.lastEmission())) {
            set.add(ChangeType.VALUE);
        }
        if (Boolean.TRUE.equals(qualityTrigger.lastEmission())) {
            set.add(ChangeType.QUALITY);
        }
        if (Boolean.TRUE.equals(timestampTrigger.lastEmission())) {
            set.add(ChangeType.TIMESTAMP);
        }

        return set;
    }

    public void setValueTrigger(boolean valueTrigger) {
        this.valueTrigger.submitDistinct(valueTrigger);
    }

    public void setQualityTrigger(boolean qualityTrigger) {
        this.qualityTrigger.submitDistinct(qualityTrigger);
    }

    public void setTimestampTrigger(boolean timestampTrigger) {
        this.timestampTrigger.submitDistinct(timestampTrigger);
    }

    public void setSkipInitialValues(boolean skipInitialValues) {
        this.skipInitialValues.submitDistinct(skipInitialValues);
    }

    /**
     * Requires initialize to have run, since validationProcessor is created there.
     */
    public void onTextStart(AttributedText tagPaths) {
        validationProcessor.onTextStarted(tagPaths);
    }

    /**
     * The timestamp comes from the text binding and goes to the processor together with the text.
     */
    public void setTagPaths(String tagPaths, LocalDateTime timestamp) {
        validationProcessor.setTagPaths(tagPaths, timestamp);
    }

    /**
     * Accessors give the view read-only publishers, so values enter the model only through the
     * setters and initialize.
     */
    public PropertyPublisherReadOnly<Boolean> valueTrigger() {
        return valueTrigger.readOnly();
    }

    public PropertyPublisherReadOnly<Boolean> qualityTrigger() {
        return qualityTrigger.readOnly();
    }

    public PropertyPublisherReadOnly<Boolean> timestampTrigger() {
        return timestampTrigger.readOnly();
    }

    public PropertyPublisherReadOnly<AttributedText> tagPaths() {
        return tagPaths.readOnly();
    }

    public PropertyPublisherReadOnly<Boolean> skipInitialValues() {
        return skipInitialValues.readOnly();
    }
}
