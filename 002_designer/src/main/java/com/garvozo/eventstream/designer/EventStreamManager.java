/*
 * Gives designer code access to the event stream source and handler registries. The static lookup
 * goes through the designer hook in the given context. It returns null when that hook is missing,
 * and also when the hook's manager was never set, which happens before startup and on Edge.
 */
package com.garvozo.eventstream.designer;

import com.garvozo.eventstream.designer.api.handler.HandlerRegistry;
import com.garvozo.eventstream.designer.api.source.SourceRegistry;
import com.garvozo.ignition.designer.model.DesignerContext;

import javax.annotation.Nullable;

public interface EventStreamManager {
    SourceRegistry getSourceRegistry();

    HandlerRegistry getHandlerRegistry();

    static @Nullable EventStreamManager get(DesignerContext context) {
        EventStreamDesignerHook hook = EventStreamDesignerHook.get(context);
        if (hook != null) {
            return hook.getEventStreamManager();
        }
        return null;
    }
}
