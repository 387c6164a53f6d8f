/*
 * Builds the set of source factories available to event streams, all registered once in the
 * constructor. Each factory gets only the shared service it uses: the last-event cache, the
 * encoder registry, the event bus or the tag manager. The file source needs none of these. Storage
 * and lookup of the factories come from the EventStreamRegistry base.
 */
package com.garvozo.eventstream.gateway.sources;

import com.garvozo.eventstream.gateway.api.EventStreamRegistry;
import com.garvozo.eventstream.gateway.api.EventStreamSource;
import com.garvozo.eventstream.gateway.encoding.EncoderRegistry;
import com.garvozo.eventstream.gateway.eventbus.EventStreamEventBus;
import com.garvozo.eventstream.gateway.util.LastSourceEventCache;
import com.garvozo.ignition.common.tags.model.TagManager;

public class SourceRegistry extends EventStreamRegistry<EventStreamSource.Factory> {

    public SourceRegistry(
        EventStreamEventBus eventBus,
        LastSourceEventCache cache,
        EncoderRegistry encoderRegistry,
        TagManager tagManager) {

        register(LastEventSource.createFactory(cache));
        register(SuppliedSource.createFactory(encoderRegistry));
        register(FileSource.createFactory());
        register(GatewayEventSource.createFactory(eventBus));
        register(TagEventSource.createFactory(tagManager));
    }

}
