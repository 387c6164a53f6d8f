/*
 * Bundles the source, handler and encoder registries into one value so they can be passed together
 * to the stream factory and manager.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.gateway.encoding.EncoderRegistry;
import com.garvozo.eventstream.gateway.handlers.HandlerRegistry;
import com.garvozo.eventstream.gateway.sources.SourceRegistry;

public record EventStreamRegistries(SourceRegistry source,
                                    HandlerRegistry handler,
                                    EncoderRegistry encoder) {
}
