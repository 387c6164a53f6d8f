package com.garvozo.eventstream.designer.api.handler;

import com.garvozo.eventstream.designer.api.EventStreamEditor;

/**
 * Custom editor for {@link EventStreamHandlerDesignDelegate}.
 */
public abstract class HandlerEditor extends EventStreamEditor { }
