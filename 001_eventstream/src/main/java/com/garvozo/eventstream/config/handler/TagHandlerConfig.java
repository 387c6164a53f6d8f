/*
 * Holds four expressions for a tag write, path, value, quality and timestamp, and converts them to
 * and from a JsonObject. The with methods return copies that swap one expression and keep the
 * other three.
 */
package com.garvozo.eventstream.config.handler;

import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.gson.JsonObject;

import javax.annotation.Nullable;

public record TagHandlerConfig(
        ExpressionValue tagPathExpression,
        ExpressionValue valueExpression,
        ExpressionValue qualityExpression,
        ExpressionValue timestampExpression) {

    private static final String TAG_PATH = "tagPath";
    private static final String TAG_VALUE = "value";
    private static final String TAG_QUALITY = "quality";
    private static final String TAG_TIMESTAMP = "timestamp";

    public static TagHandlerConfig fromJson(@Nullable JsonObject config) {
        // A null or empty object yields four static expressions of an empty string instead of
        // reading any key.
        if (config == null || config.isEmpty()) {
            return new TagHandlerConfig(
                    ExpressionValue.staticField(""),
                    ExpressionValue.staticField(""),
                    ExpressionValue.staticField(""),
                    ExpressionValue.staticField("")
            );
        }
        // Otherwise each of the four keys is read by ExpressionValue.fromJson, even when only some
        // are present.
        return new TagHandlerConfig(
                ExpressionValue.fromJson(config, TAG_PATH),
                ExpressionValue.fromJson(config, TAG_VALUE),
                ExpressionValue.fromJson(config, TAG_QUALITY),
                ExpressionValue.fromJson(config, TAG_TIMESTAMP)
        );
    }

    /**
     * Returns a new record; this one is not changed, since record components are final.
     */
    public TagHandlerConfig withQuality(ExpressionValue expressionValue) {
        return new TagHandlerConfig(
                this.tagPathExpression,
                this.valueExpression,
                expressionValue,
                this.timestampExpression
        );
    }

    public TagHandlerConfig withTimestamp(ExpressionValue expressionValue) {
        return new TagHandlerConfig(
                this.tagPathExpression,
                this.valueExpression,
                this.qualityExpression,
                expressionValue
        );
    }

    /**
     * Writes all four keys, so the result is never empty and fromJson reads it through the key
     * branch, not the empty-object branch.
     */
    public JsonObject toJson() {
        final var json = new JsonObject();
        json.add(TAG_PATH, this.tagPathExpression().toJson());
        json.add(TAG_VALUE, this.valueExpression().toJson());
        json.add(TAG_QUALITY, this.qualityExpression().toJson());
        json.add(TAG_TIMESTAMP, this.timestampExpression().toJson());
        return json;
    }

}
