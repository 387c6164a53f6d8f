/*
 * Registry of handler design delegates. Its constructor stores a descriptor map keyed by type id,
 * installs its mapping function, and registers six built-in handler delegates. Each registration
 * builds a HandlerDesignDelegateInfo whose display name and description come from the matching
 * descriptor, or from placeholder text when none exists.
 */
package com.garvozo.eventstream.designer.api.handler;

import com.garvozo.eventstream.HandlerDescriptor;
import com.garvozo.eventstream.designer.api.DesignerEventStreamRegistry;
import com.garvozo.eventstream.designer.api.EventStreamDesignDelegateInfo;
import com.garvozo.eventstream.designer.handlers.gatewayevent.GatewayEventHandlerDesignDelegate;
import com.garvozo.eventstream.designer.handlers.gatewaymessage.GatewayMessageHandlerDesignDelegate;
import com.garvozo.eventstream.designer.handlers.http.HttpHandlerDesignDelegate;
import com.garvozo.eventstream.designer.handlers.logger.LoggerHandlerDesignDelegate;
import com.garvozo.eventstream.designer.handlers.script.ScriptHandlerDesignDelegate;
import com.garvozo.eventstream.designer.handlers.tag.TagHandlerDesignDelegate;

import java.util.Map;

public final class HandlerRegistry extends DesignerEventStreamRegistry<
    EventStreamHandlerDesignDelegate,
    HandlerDesignDelegateInfo,
    HandlerEditor
> {

    private final Map<String, HandlerDescriptor> map;

    public HandlerRegistry(Map<String, HandlerDescriptor> map) {
        this.map = map;
        // Must come before the register calls, because register applies the mapping function and
        // throws NullPointerException while it is unset.
        setMappingFunction(this::apply);

        // If any two built-ins report the same type, or one reports a blank type, register throws
        // and the constructor fails.
        register(new GatewayEventHandlerDesignDelegate());
        register(new GatewayMessageHandlerDesignDelegate());
        register(new HttpHandlerDesignDelegate());
        register(new LoggerHandlerDesignDelegate());
        register(new ScriptHandlerDesignDelegate());
        register(new TagHandlerDesignDelegate());
    }

    private EventStreamDesignDelegateInfo.Descriptor createDescriptor(String typeId) {
        // The descriptor found here is captured by the anonymous class, so later changes to the
        // map under this type id do not affect an info that is already built.
        var descriptor = map.get(typeId);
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
        } else {
            // Fallback when no descriptor matches: for type "x" the name becomes "Unknown Handler
            // Type: x" and the description "No description available".
            return new EventStreamDesignDelegateInfo.Descriptor() {
                @Override
                public String getName() {
                    return "Unknown Handler Type: " + typeId;
                }

                @Override
                public String getDescription() {
                    return "No description available";
                }
            };
        }
    }

    private HandlerDesignDelegateInfo apply(EventStreamHandlerDesignDelegate delegate) {
        // Runs once for each delegate, when register calls the mapping function.
        var descriptor = createDescriptor(delegate.getType());
        return new HandlerDesignDelegateInfo(delegate, descriptor);
    }
}
