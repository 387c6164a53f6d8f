/*
 * Turns tag changes into events. On startup it validates the configured tag paths and subscribes
 * one shared outer listener to every valid path. Each change is routed to a per-path inner
 * listener, which remembers the last value and decides whether to publish based on
 * skipInitialValues and the configured change types. A published event carries the tag's qualified
 * value, plus metadata with the full tag path and the initial flag. Shutdown detaches the
 * subscriber first, so late callbacks are dropped, then unsubscribes the path list saved at
 * startup.
 */
package com.garvozo.eventstream.gateway.sources;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.SourceDescriptor;
import com.garvozo.eventstream.config.source.TagEventSourceConfig;
import com.garvozo.eventstream.gateway.api.EventStreamContext;
import com.garvozo.eventstream.gateway.api.EventStreamSource;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.TagPathValidator;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class TagEventSource implements EventStreamSource {
    private final TagManager tagManager;
    private final TagEventSourceConfig config;

    /**
     * A system context extended with this stream's tag reference location. The outer listener
     * reports it to the tag manager.
     */
    private final SecurityContext securityContext;

    public static EventStreamSource.Factory createFactory(TagManager tagManager) {
        return new EventStreamSource.Factory() {

            @Override
            public SourceDescriptor getDescriptor() {
                return new SourceDescriptor("ignition.tagEvent",
                        BundleUtil.i18n("EventStream.Source.Tag.Title"),
                        BundleUtil.i18n("EventStream.Source.Tag.Description"));
            }

            @Override
            public EventStreamSource create(EventStreamContext context, JsonObject config) {
                // The reference location records the stream's resource and stage for the security
                // context.
                TagReferenceLocation tagRefLocation = TagReferenceLocation.builder(context.resourceId())
                        .set("stage", context.stageName())
                        .build();
                return new TagEventSource(tagManager, TagEventSourceConfig.fromJson(config), tagRefLocation);
            }
        };
    }

    /**
     * One listener serves every path; Collections.nCopies repeats it once per path for the tag
     * manager calls.
     */
    private final OuterTagChangeListener outerTagChangeListener = new OuterTagChangeListener();
    /**
     * volatile so onShutdown, possibly on another thread, sees the list that onStartup stored.
     */
    private volatile List<TagPath> subscribedPaths = List.of();
    private final TagPathValidator pathValidator;

    public TagEventSource(TagManager tagManager,
                          TagEventSourceConfig config,
                          TagReferenceLocation tagRefLocation) {
        this.tagManager = tagManager;
        this.config = config;

        this.pathValidator = new TagPathValidator(tagManager);
        this.securityContext = SecurityContext.systemContext().addTagReferencePath(tagRefLocation);
    }

    @Override
    public void onStartup(EventStreamSource.Subscriber subscriber) {
        // The subscriber is cached before subscribing, so callbacks that arrive as soon as the
        // subscription starts are not dropped.
        outerTagChangeListener.onStartup(subscriber);
        List<TagPath> validPaths = getValidTagPaths(config);
        // Saved before subscribing so onShutdown unsubscribes exactly these paths.
        subscribedPaths = validPaths;

        CompletableFuture<Void> subscribeFuture = tagManager.subscribeAsync(validPaths,
                Collections.nCopies(validPaths.size(), outerTagChangeListener));

        // onStartup returns without waiting for the subscription. A subscribe failure reaches the
        // subscriber later, through onError.
        subscribeFuture.whenComplete((result, throwable) -> {
            if(throwable != null) {
                subscriber.onError(throwable);
            }
        });
    }

    @Override
    public void onShutdown() {
        // Runs before unsubscribing, so callbacks arriving during the unsubscribe find no
        // subscriber. It also drops the per-path last values, so a later startup treats each
        // path's first value as new.
        outerTagChangeListener.onShutdown();
        // The paths subscribed at startup, even those that no longer validate.
        List<TagPath> filteredPaths = subscribedPaths;
        tagManager.unsubscribeAsync(filteredPaths, Collections.nCopies(filteredPaths.size(), outerTagChangeListener));
    }

    private class OuterTagChangeListener implements TagChangeListener {
        /**
         * Guarded by this listener's monitor together with cachedSubscriber.
         */
        private final Map<TagPath, InnerTagChangeListener> pathListeners = new HashMap<>();

        private final AtomicReference<EventStreamSource.Subscriber> cachedSubscriber = new AtomicReference<>();

        public void onStartup(EventStreamSource.Subscriber subscriber) {
            cachedSubscriber.set(subscriber);
        }

        public void onShutdown() {
            synchronized (this) {
                cachedSubscriber.set(null);
                pathListeners.clear();
            }
        }

        @Override
        public void tagChanged(TagChangeEvent event) {
            InnerTagChangeListener innerListener = null;
            EventStreamSource.Subscriber subscriber = null;

            // The lookup happens under the lock, but the inner listener runs outside it, so a slow
            // submission does not block callbacks for other tags.
            synchronized (this) {
                subscriber = cachedSubscriber.get();
                if(subscriber != null) {
                    TagPath path = event.getTagPath();
                    // Inner listeners are created lazily on the first change of each path and
                    // discarded on shutdown.
                    innerListener = pathListeners.computeIfAbsent(path, p -> new InnerTagChangeListener());
                }
            }

            if(innerListener != null) {
                innerListener.onTagChanged(subscriber, event);
            }
        }

        @Override
        public SecurityContext getSecurityContext() {
            return TagEventSource.this.securityContext;
        }
    }

    public List<TagPath> getValidTagPaths(TagEventSourceConfig config) {
        ArrayList<TagPath> paths = new ArrayList<>();
        // Results are keyed by the raw configured path string. Paths whose quality is not GOOD are
        // skipped without any report.
        Map<String, TagPathValidator.ValidatedTagPath> validated = pathValidator.validate(config.paths());
        for(Map.Entry<String, TagPathValidator.ValidatedTagPath> entry : validated.entrySet()) {
            if(entry.getValue().quality() != TagPathValidator.Quality.GOOD) {
                continue;
            }
            // Wildcard paths are parsed from the raw string and need an explicit provider
            if(entry.getKey().contains("*")) {
                TagPath parsed = TagPathParser.parseSafe(entry.getKey());
                if (parsed != null && !StringUtils.isBlank(parsed.getSource())) {
                    paths.add(parsed);
                }
            } else {
                paths.add(entry.getValue().tagPath());
            }
        }
        return paths;
    }

    private class InnerTagChangeListener {
        /**
         * Holds the last value seen for this path, whether or not it was published.
         */
        private final AtomicReference<QualifiedValue> lastValueRef = new AtomicReference<>();

        public void onTagChanged(EventStreamSource.Subscriber subscriber, TagChangeEvent event) {
            if (subscriber != null && shouldPublish(event, lastValueRef.get())) {
                // The submission future is neither awaited nor checked.
                subscriber.submitEvent(createPayload(event));
            }
            // Updated even when nothing is published, so comparisons use the most recent value.
            // Example with VALUE only: 5, 5, 6 publishes the first 5, skips the second, and
            // publishes 6.
            lastValueRef.set(event.getValue());
        }

        private boolean shouldPublish(TagChangeEvent e, @Nullable QualifiedValue lastValue) {
            // A skipped initial value is still recorded as the last value, so the next change is
            // compared against it.
            if (config.skipInitialValues() && e.isInitial()) {
                return false;
            }

            // With no earlier value, the first non-skipped event for a path is always published.
            if (lastValue == null) {
                return true;
            }

            QualifiedValue newValue = e.getValue();
            // Publishes if any listed change type differs. With [QUALITY] only, a change from 1 to
            // 2 with the same quality is not published, and an empty list publishes only a path's
            // first event.
            for (TagEventSourceConfig.ChangeType changeType : config.changeTypes()) {
                switch (changeType) {
                    case VALUE -> {
                        if (!TypeUtilities.equals(lastValue.getValue(), newValue.getValue())) {
                            return true;
                        }
                    }
                    case QUALITY -> {
                        if (!TypeUtilities.equals(lastValue.getQuality(), newValue.getQuality())) {
                            return true;
                        }
                    }
                    case TIMESTAMP -> {
                        if (!TypeUtilities.equals(lastValue.getTimestamp(), newValue.getTimestamp())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        private EventPayload createPayload(TagChangeEvent e) {
            return EventPayload.builder(e.getValue()).withMetadata(builder -> {
                        // Metadata adds the full tag path and whether this is the tag's initial
                        // value.
                        builder.add("tagPath", e.getTagPath().toStringFull());
                        builder.add("isInitial", e.isInitial());
                    })
                    .build();
        }
    }
}
