/*
 * Holds the four expression settings of a tag handler as observable properties and converts them
 * to and from configuration JSON through TagHandlerConfig. initialize parses the JSON and pushes
 * each expression into its publisher. The setters accept edits from the bound view, and getConfig
 * rebuilds a config from the last emitted values. The read-only accessors are package-private, so
 * only classes in this package can bind to them.
 */
package com.garvozo.eventstream.designer.handlers.tag;

import com.garvozo.eventstream.config.handler.TagHandlerConfig;
import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.EventStreamEditorViewModel;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;

public class TagHandlerEditorViewModel implements EventStreamEditorViewModel {
    private final PropertyPublisher<ExpressionValue> tagPath;
    private final PropertyPublisher<ExpressionValue> value;
    private final PropertyPublisher<ExpressionValue> quality;
    private final PropertyPublisher<ExpressionValue> timestamp;

    public TagHandlerEditorViewModel() {
        // All four start as null; if getConfig is called before initialize, it passes these nulls
        // into TagHandlerConfig.
        tagPath = new PropertyPublisher<>(null);
        value = new PropertyPublisher<>(null);
        quality = new PropertyPublisher<>(null);
        timestamp = new PropertyPublisher<>(null);
    }

    @Override
    public void initialize(EventStreamContext context, JsonObject json) {
        TagHandlerConfig config = TagHandlerConfig.fromJson(json);
        // Loading uses plain submit, while the view-driven setters below use submitDistinct.
        tagPath.submit(config.tagPathExpression());
        value.submit(config.valueExpression());
        quality.submit(config.qualityExpression());
        timestamp.submit(config.timestampExpression());
    }

    /**
     * Called by the bound text field when the user edits the tag path expression.
     */
    public void setTagPath(ExpressionValue tagPath) {
        this.tagPath.submitDistinct(tagPath);
    }
    public void setValue(ExpressionValue value){
        this.value.submitDistinct(value);
    }
    public void setQuality(ExpressionValue quality) {
        this.quality.submitDistinct(quality);
    }
    public void setTimestamp(ExpressionValue timestamp) {
        this.timestamp.submitDistinct(timestamp);
    }

    @Override
    public JsonObject getConfig() {
        // Arguments follow the same order in which initialize reads them: tag path, value,
        // quality, timestamp.
        TagHandlerConfig config = new TagHandlerConfig(
          tagPath.lastEmission(),
          value.lastEmission(),
          quality.lastEmission(),
          timestamp.lastEmission()
        );
        return config.toJson();
    }

    /**
     * Hands the view a read-only publisher, so values can enter the model only through the
     * setters.
     */
    PropertyPublisherReadOnly<ExpressionValue> tagPath() {
        return tagPath.readOnly();
    }

    PropertyPublisherReadOnly<ExpressionValue> value() {
        return value.readOnly();
    }

    PropertyPublisherReadOnly<ExpressionValue> quality() {
        return quality.readOnly();
    }

    PropertyPublisherReadOnly<ExpressionValue> timestamp() {
        return timestamp.readOnly();
    }
}
