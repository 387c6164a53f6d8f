/*
 * Builds the designer's source and handler registries from descriptor lists and hands them out to
 * callers. Each list is first turned into a map keyed by descriptor type id. shutdown then empties
 * both registries.
 */
package com.garvozo.eventstream.designer.api;

import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.SourceDescriptor;
import com.garvozo.eventstream.designer.EventStreamManager;
import com.garvozo.eventstream.designer.api.handler.HandlerRegistry;
import com.garvozo.eventstream.designer.api.source.SourceRegistry;

import java.util.HashMap;
import java.util.List;

public final class DesignerEventStreamManager implements EventStreamManager {
    private final SourceRegistry sourceRegistry;
    private final HandlerRegistry handlerRegistry;

    public DesignerEventStreamManager(
            List<SourceDescriptor> sourceDescriptors,
            List<HandlerDescriptor> handlerDescriptors
    ) {
        var sourceMap = new HashMap<String, SourceDescriptor>();
        // A null list throws NullPointerException here. If two descriptors share a type id, the
        // later one in the list replaces the earlier one in the map.
        for (var sourceDescriptor : sourceDescriptors) {
            sourceMap.put(sourceDescriptor.typeId(), sourceDescriptor);
        }
        sourceRegistry = new SourceRegistry(sourceMap);

        var handlerMap = new HashMap<String, HandlerDescriptor>();
        for (var handlerDescriptor : handlerDescriptors) {
            handlerMap.put(handlerDescriptor.typeId(), handlerDescriptor);
        }
        // The HandlerRegistry constructor registers its built-in delegates straight away and uses
        // this map to look up their names and descriptions.
        handlerRegistry = new HandlerRegistry(handlerMap);
    }

    @Override
    public SourceRegistry getSourceRegistry() {
        return sourceRegistry;
    }

    @Override
    public HandlerRegistry getHandlerRegistry() {
        return handlerRegistry;
    }

    public void shutdown() {
        // For handlers, unregisterAll only clears the registered entries; the descriptor map
        // passed in at construction is left as it was.
        sourceRegistry.unregisterAll();
        handlerRegistry.unregisterAll();
    }
}
