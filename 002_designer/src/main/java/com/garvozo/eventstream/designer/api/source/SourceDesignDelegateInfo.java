/*
 * Pairs a source design delegate with a descriptor by passing both to the generic info base; the
 * nested Descriptor adds a type string.
 */
package com.garvozo.eventstream.designer.api.source;

import com.garvozo.eventstream.designer.api.EventStreamDesignDelegateInfo;

public class SourceDesignDelegateInfo extends EventStreamDesignDelegateInfo<SourceEditor> {

  public SourceDesignDelegateInfo(
      EventStreamSourceDesignDelegate delegate,
      EventStreamDesignDelegateInfo.Descriptor descriptor) {

    super(delegate, descriptor);
  }

  public interface Descriptor extends EventStreamDesignDelegateInfo.Descriptor {

    String getType();
  }
}
