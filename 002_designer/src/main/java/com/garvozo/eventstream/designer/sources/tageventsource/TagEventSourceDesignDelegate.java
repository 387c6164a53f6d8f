/*
 * Designer delegate for the source type "ignition.tagEvent": reports that type string and creates
 * a new TagEventSourceEditor, which hands the context's designer context to its tag paths editor.
 */
package com.garvozo.eventstream.designer.sources.tageventsource;

import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.source.EventStreamSourceDesignDelegate;
import com.garvozo.eventstream.designer.api.source.SourceEditor;

public class TagEventSourceDesignDelegate implements EventStreamSourceDesignDelegate {

    @Override
    public String getType() {
        return "ignition.tagEvent";
    }

    @Override
    public SourceEditor getEditor(EventStreamContext context) {
        return new TagEventSourceEditor(context);
    }
}
