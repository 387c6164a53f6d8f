/*
 * Registers two built-in source delegates and maps each one to a SourceDesignDelegateInfo. The
 * name and description come from a map keyed by the delegate's type id. A type id that is absent
 * from the map gets a fallback descriptor instead of an error.
 */
package com.garvozo.eventstream.designer.api.source;

import com.garvozo.eventstream.SourceDescriptor;
import com.garvozo.eventstream.designer.api.DesignerEventStreamRegistry;
import com.garvozo.eventstream.designer.api.EventStreamDesignDelegateInfo;
import com.garvozo.eventstream.designer.sources.EventListenerSourceDesignDelegate;
import com.garvozo.eventstream.designer.sources.tageventsource.TagEventSourceDesignDelegate;

import java.util.Map;

/**
 * Storage for all Source UI delegates available
 * to the Designer and a means to query them.
 */
public final class SourceRegistry extends DesignerEventStreamRegistry<EventStreamSourceDesignDelegate, SourceDesignDelegateInfo, SourceEditor> {

  /**
   * Keyed by type id; it is only read here, in createDescriptor.
   */
  private final Map<String, SourceDescriptor> map;

  public SourceRegistry(Map<String, SourceDescriptor> map) {

    this.map = map;

    // Set before the register calls, so the mapping from delegate to info is in place when the
    // delegates are added.
    setMappingFunction(this::apply);

    register(new EventListenerSourceDesignDelegate());
    register(new TagEventSourceDesignDelegate());
  }

  /**
   * The returned descriptor reads the SourceDescriptor on each getter call. For example, if typeId
   * "x" has no entry, the name is "Unknown Source Type: x".
   */
  private EventStreamDesignDelegateInfo.Descriptor createDescriptor(String typeId) {

    final SourceDescriptor descriptor = map.get(typeId);

    if (descriptor != null) {
      return new EventStreamDesignDelegateInfo.Descriptor() {
        @Override
        public String getName() {
          return descriptor.name();
        }
        @Override
        public String getDescription() {
          return descriptor.description();
        }
      };
    }
    return new EventStreamDesignDelegateInfo.Descriptor() {
      @Override
      public String getName() {
        return "Unknown Source Type: " + typeId;
      }
      @Override
      public String getDescription() {
        return "No description available";
      }
    };
  }

  /**
   * Used as the mapping function; the descriptor is chosen by the delegate's own getType.
   */
  private SourceDesignDelegateInfo apply(EventStreamSourceDesignDelegate delegate) {

    EventStreamDesignDelegateInfo.Descriptor descriptor = createDescriptor(delegate.getType());
    return new SourceDesignDelegateInfo(delegate, descriptor);
  }
}
