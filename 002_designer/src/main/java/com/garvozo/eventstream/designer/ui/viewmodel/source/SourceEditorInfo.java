/*
 * Carries what a source editor needs: the event stream context, the source's delegate info and the
 * config it started from. Until an editor installs a supplier through setConfigSupplier,
 * getEditedConfig returns the initial config's JSON. After that, each call asks the supplier, so
 * the edited config is read at the moment it is requested.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.source;

import com.garvozo.eventstream.config.SourceConfig;
import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.source.SourceDesignDelegateInfo;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.function.Supplier;

public class SourceEditorInfo {

    private final EventStreamContext context;
    private final SourceConfig initialConfig;
    private final SourceDesignDelegateInfo delegate;
    /**
     * Null until set, and decides where getEditedConfig reads from.
     */
    private Supplier<JsonObject> configSupplier;

    public SourceEditorInfo(EventStreamContext context, SourceDesignDelegateInfo delegate, SourceConfig config) {
        this.context = context;
        this.delegate = delegate;
        this.initialConfig = config;
    }

    public void setConfigSupplier(Supplier<JsonObject> configSupplier) {
        this.configSupplier = configSupplier;
    }

    public SourceDesignDelegateInfo delegate() {
        return delegate;
    }

    public JsonObject getEditedConfig() {
        if (configSupplier == null) {
            return initialConfig.config();
        } else {
            return configSupplier.get();
        }
    }

    public SourceConfig initialConfig() {
        return initialConfig;
    }

    public EventStreamContext eventStreamContext() {
        return context;
    }
}
