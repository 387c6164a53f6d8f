/*
 * Writes values derived from events to tags. Expressions compiled in onStartup give each event a
 * tag path and a value. Optional quality and timestamp expressions are compiled only when they are
 * not blank. handle turns the whole batch into parallel lists of paths and qualified values.
 * Outside test mode it writes them in one asynchronous call and blocks until that call completes,
 * under a system security context that carries the handler's resource and stage.
 */
package com.garvozo.eventstream.gateway.handlers;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.config.handler.TagHandlerConfig;
import com.garvozo.eventstream.gateway.api.EventStreamContext;
import com.garvozo.eventstream.gateway.api.EventStreamHandler;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpression;
import com.garvozo.eventstream.gateway.api.expression.EventStreamExpressionFactory;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

public class TagHandler implements EventStreamHandler {

    private final GatewayTagManager tagManager;
    private final TagHandlerConfig config;
    /**
     * Built once per handler from the system context, with the tag reference location added.
     */
    private final SecurityContext securityContext;

    private EventStreamExpression tagPathExpression;
    private EventStreamExpression valueExpression;
    /**
     * Null when the configured quality expression is blank; getQuality then returns Good.
     */
    @Nullable
    private EventStreamExpression qualityExpression;
    /**
     * Null when the configured timestamp expression is blank; getTimestamp then returns the
     * current time.
     */
    @Nullable
    private EventStreamExpression timestampExpression;

    public static EventStreamHandler.Factory createFactory(GatewayTagManager tagManager) {
        return new EventStreamHandler.Factory() {
            @Override
            public HandlerDescriptor getDescriptor() {
                return new HandlerDescriptor(
                    "ignition.tag",
                    BundleUtil.i18n("EventStream.Handler.Tag.Title"),
                    BundleUtil.i18n("EventStream.Handler.Tag.Description")
                );
            }

            @Override
            public EventStreamHandler create(
                EventStreamContext context,
                JsonObject jsonConfig
            ) throws Exception {
                // The location records the resource id and, under the key stage, the stage name.
                TagReferenceLocation tagRefLocation = TagReferenceLocation.builder(context.resourceId())
                    .set("stage", context.stageName())
                    .build();

                return new TagHandler(
                    tagManager,
                    TagHandlerConfig.fromJson(jsonConfig),
                    tagRefLocation
                );
            }
        };
    }

    public TagHandler(
        GatewayTagManager tagManager,
        TagHandlerConfig config,
        TagReferenceLocation tagRefLocation
    ) {
        this.tagManager = tagManager;
        this.config = config;
        this.securityContext = SecurityContext.systemContext()
            .addTagReferencePath(tagRefLocation);
    }

    @Override
    public void onStartup(
        EventStreamExpressionFactory expressionFactory
    ) throws Exception {
        tagPathExpression = expressionFactory.create(config.tagPathExpression(), "tagPath");
        valueExpression = expressionFactory.create(config.valueExpression(), "value");
        if (config.qualityExpression().isNotBlank()) {
            qualityExpression = expressionFactory.create(config.qualityExpression(), "quality");
        }
        if (config.timestampExpression().isNotBlank()) {
            timestampExpression = expressionFactory.create(config.timestampExpression(), "timestamp");
        }
    }

    @Override
    public void handle(List<EventPayload> events, boolean testMode) throws Exception {
        ArrayList<TagPath> tagPaths = new ArrayList<>();
        ArrayList<Object> values = new ArrayList<>();
        // Paths and values are appended in the same order, so index i of both lists belongs to the
        // same event. Duplicate paths are kept in both lists.
        for (EventPayload event : events) {
            TagPath tagPath = getTagPath(event);
            Object value = getValue(event);
            // A value that is already a QualifiedValue keeps its own quality and timestamp, and
            // the quality and timestamp expressions are not evaluated for it.
            if (value instanceof QualifiedValue) {
                values.add(value);
            } else {
                values.add(
                    new BasicQualifiedValue(
                        value,
                        getQuality(event),
                        getTimestamp(event)
                    )
                );
            }
            tagPaths.add(tagPath);
        }

        // In test mode every expression is still evaluated and every path parsed, so errors are
        // thrown, but nothing is written. Otherwise get blocks until the write completes and
        // throws if it fails.
        if (!testMode) {
            // Not test mode, so write it.
            tagManager.writeAsync(tagPaths, values, securityContext).get();
        }
    }

    private TagPath getTagPath(EventPayload event) throws Exception {
        // Any exception from evaluation or parsing fails the whole batch before the write.
        return TagPathParser.parse(tagPathExpression.evaluateTyped(event, String.class));
    }

    private Object getValue(EventPayload event) throws Exception {
        // This value is not coerced to a type, so it keeps whatever type the expression produced.
        return valueExpression.evaluate(event).getValue();
    }

    private QualityCode getQuality(EventPayload event) {
        if (qualityExpression == null) {
            return QualityCode.Good;
        }

        // A String goes to the name lookup and an Integer to the code lookup. A Long such as 192,
        // any other type, a null result or an evaluation error falls through to Good.
        try {
            Object qualityValue = qualityExpression.evaluate(event).getValue();
            if (qualityValue instanceof String aString) {
                return QualityCode.getQualityFor(aString);
            }
            if (qualityValue instanceof Integer aInt) {
                return QualityCode.getQualityFor(aInt);
            }
        } catch (Exception ignored) {
            // Ignore if we can't compute the quality and default to good.
        }

        // In case of exception or failure to set.
        return QualityCode.Good;
    }

    private Date getTimestamp(EventPayload event) {
        if (timestampExpression == null) {
            return new Date();
        }

        try {
            // The result is taken as milliseconds since the epoch. A failed evaluation or
            // conversion falls back to the current time, and so does a null result, because
            // unboxing it throws inside the try.
            return new Date(timestampExpression.evaluateTyped(event, Long.class));
        } catch (Exception ignored) {
            // Default to current time.
            return new Date();
        }
    }
}
