/*
 * Narrows the generic design delegate contract to sources, so getEditor returns a SourceEditor for
 * a context.
 */
package com.garvozo.eventstream.designer.api.source;

import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.EventStreamDesignDelegate;

public interface EventStreamSourceDesignDelegate
    extends EventStreamDesignDelegate<SourceEditor> {

  @Override
  SourceEditor getEditor(EventStreamContext context);
}
