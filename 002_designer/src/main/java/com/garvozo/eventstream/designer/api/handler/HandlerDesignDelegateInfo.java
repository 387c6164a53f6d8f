/*
 * Delegate info specialised to handler editors. Its constructor accepts any base descriptor, so
 * the nested Descriptor's getType is not needed to build one.
 */
package com.garvozo.eventstream.designer.api.handler;

import com.garvozo.eventstream.designer.api.EventStreamDesignDelegateInfo;

public class HandlerDesignDelegateInfo extends EventStreamDesignDelegateInfo<HandlerEditor> {
    public HandlerDesignDelegateInfo(
        EventStreamHandlerDesignDelegate delegate,
        EventStreamDesignDelegateInfo.Descriptor descriptor
    ) {
        super(delegate, descriptor);
    }

    public interface Descriptor extends EventStreamDesignDelegateInfo.Descriptor {
        String getType();
    }
}
