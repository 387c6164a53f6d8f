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

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

/**
 * Emits an event for each tag change on the configured paths, filtered per tag by the configured
 * change types.
 */
public class TagEventSource implements EventStreamSource {

    public static Factory createFactory(TagManager tagManager) {
        return new Factory() {
            @Override
            public SourceDescriptor getDescriptor() {
                return new SourceDescriptor(
                    "ignition.tagEvent",
                    BundleUtil.i18n("EventStream.Source.Tag.Title"),
                    BundleUtil.i18n("EventStream.Source.Tag.Description")
                );
            }

            @Override
            public EventStreamSource create(
                EventStreamContext context,
                JsonObject config) {

                TagReferenceLocation tagRefLocation = TagReferenceLocation.builder(context.resourceId())
                    .set("stage", context.stageName())
                    .build();

                return new TagEventSource(tagManager, TagEventSourceConfig.fromJson(config), tagRefLocation);
            }
        };
    }

    private final TagManager tagManager;
    private final TagEventSourceConfig config;
    private final SecurityContext securityContext;

    private final OuterTagChangeListener outerTagChangeListener = new OuterTagChangeListener();

    public TagEventSource(TagManager tagManager, TagEventSourceConfig config, TagReferenceLocation tagRefLocation) {
        this.tagManager = tagManager;
        this.config = config;
        // Subscriptions run under the system context, tagged with the resource and stage that
        // reference the tags.
        this.securityContext = SecurityContext.systemContext()
            .addTagReferencePath(tagRefLocation);
    }

    @Override
    public void onStartup(Subscriber subscriber) {
        // The subscriber is cached before subscribing. Tag changes that arrive while none is
        // cached are dropped, so values delivered as soon as the subscription starts would
        // otherwise be lost.
        outerTagChangeListener.onStartup(subscriber);

        List<TagPath> validPaths = config.getValidTagPaths();
        CompletableFuture<Void> subscribeFuture =
            tagManager.subscribeAsync(validPaths, Collections.nCopies(validPaths.size(), outerTagChangeListener));

        subscribeFuture.whenComplete((result, throwable) -> {
            if (throwable != null) {
                subscriber.onError(throwable);
            }
        });
    }

    @Override
    public void onShutdown() {
        // Clearing the subscriber first drops any changes that arrive before the unsubscribe takes
        // effect.
        outerTagChangeListener.onShutdown();

        // This must yield the same paths as at startup, and the same listener must be passed, for
        // every subscription to be removed.
        List<TagPath> filteredPaths = config.getValidTagPaths();
        tagManager.unsubscribeAsync(
            filteredPaths,
            Collections.nCopies(filteredPaths.size(), outerTagChangeListener)
        );
    }

    /**
     * Listens for all tag changes and produces individual event listeners (InnerTagChangeListener) for each tag.
     */
    private class OuterTagChangeListener implements TagChangeListener {

        /**
         * Guarded by this listener's monitor. It is cleared on shutdown, so a restart begins with
         * no previous values and each tag's first change publishes again.
         */
        private final Map<TagPath, InnerTagChangeListener> pathListeners = new HashMap<>();

        private final AtomicReference<Subscriber> cachedSubscriber = new AtomicReference<>();

        public void onStartup(Subscriber subscriber) {
            cachedSubscriber.set(subscriber);
        }

        public void onShutdown() {
            synchronized (this) {
                cachedSubscriber.set(null);
                pathListeners.clear();
            }
        }

        @Override
        public void tagChanged(TagChangeEvent e) {
            InnerTagChangeListener innerListener = null;
            Subscriber subscriber;

            synchronized (this) {
                subscriber = cachedSubscriber.get();

                if (subscriber != null) {
                    TagPath path = e.getTagPath();
                    innerListener = pathListeners.computeIfAbsent(path, p -> new InnerTagChangeListener());
                }
            }

            // The inner listener runs outside the lock so that submitting an event does not hold
            // it.
            if (innerListener != null) {
                innerListener.onTagChanged(subscriber, e);
            }
        }

        @Override
        public SecurityContext getSecurityContext() {
            return securityContext;
        }
    }

    /**
     * Holds the last value seen for one tag path, to decide whether the next change is published.
     */
    private class InnerTagChangeListener {
        private final AtomicReference<QualifiedValue> lastValueRef = new AtomicReference<>();

        public void onTagChanged(Subscriber subscriber, TagChangeEvent event) {
            if (
                subscriber != null &&
                shouldPublish(event, lastValueRef.get())) {

                // The submission result is not awaited.
                subscriber.submitEvent(createPayload(event));
            }

            // Updated even when nothing is published, so a skipped initial value becomes the
            // baseline for the next comparison.
            lastValueRef.set(event.getValue());
        }

        /**
         * Initial values are dropped when skipInitialValues is set; otherwise the first value for
         * a tag always publishes. After that, a change publishes if any listed change type
         * differs. For example, with only QUALITY listed, a value change from 1 to 2 at the same
         * quality is not published. With an empty change-type list, only the first value
         * publishes.
         */
        private boolean shouldPublish(TagChangeEvent e, @Nullable QualifiedValue lastValue) {
            if (
                config.skipInitialValues() &&
                e.isInitial()
            ) {
                return false;
            }

            if (lastValue == null) {
                return true;
            }

            QualifiedValue newValue = e.getValue();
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
            // Metadata records the full tag path and whether this was the initial value.
            return EventPayload.builder(e.getValue())
                .withMetadata(builder -> {
                    builder.add("tagPath", e.getTagPath().toStringFull());
                    builder.add("isInitial", e.isInitial());
                })
                .build();
        }
    }
}
