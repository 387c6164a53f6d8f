/*
 * Wraps one handler entry in the handler editor: the config it was loaded with plus edits made
 * since, namely an enabled flag and a failure config stored by the section view model and a config
 * function installed by the handler's editor. getEditedConfig merges these into a new
 * HandlerConfig, and until a config function is set it returns the loaded config unchanged. The
 * index function supplied by the owning list gives the entry its display number.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.handler;

import com.garvozo.eventstream.config.HandlerConfig;
import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.HandlerDesignDelegateInfo;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.function.Consumer;
import java.util.function.Function;

public class HandlerEditorInfo {

  /**
   * Null until storeFailureConfig is called; getFailureConfig then falls back to the loaded
   * config's strategy.
   */
  private HandlerConfig.FailureConfig failureConfig;

  private boolean enabled;

  private final EventStreamContext context;

  private final HandlerConfig initialConfig;
  private final HandlerDesignDelegateInfo delegate;

  /**
   * Maps this entry to its position in the owning list; only getName uses it.
   */
  private final Function<HandlerEditorInfo, Integer> indexFunction;

  /**
   * Receives the stopEditing flag and returns the editor's current JSON config.
   */
  private Function<Boolean, JsonObject> configFunction;

  private Consumer<Boolean> enabledConsumer;

  public HandlerEditorInfo(
      EventStreamContext context,
      HandlerDesignDelegateInfo delegate,
      HandlerConfig config,
      Function<HandlerEditorInfo, Integer> indexFunction) {
    this.context = context;
    this.delegate = delegate;
    this.initialConfig = config;
    this.indexFunction = indexFunction;
    // The enabled flag is seeded from the loaded config and later changed by storeEnabled or
    // setEnabled.
    this.enabled = config.enabled();
  }

  public void storeFailureConfig(HandlerConfig.FailureConfig config) {
    failureConfig = config;
  }

  public HandlerConfig.FailureConfig getFailureConfig() {
    if (failureConfig == null) {
      return initialConfig.failureStrategy();
    }
    return failureConfig;
  }

  public void storeEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public HandlerConfig getConfig() {
    return initialConfig;
  }

  public HandlerConfig getEditedConfig(boolean stopEditing) {
    if (configFunction == null) {
      // With no config function installed, stored enabled and failure edits are not applied; the
      // loaded config is returned as is.
      return initialConfig;
    }
    JsonObject config = configFunction.apply(stopEditing);
    // The handler type always comes from the loaded config; only enabled, JSON and failure
    // strategy can differ.
    return new HandlerConfig(enabled, initialConfig.type(), config, getFailureConfig());
  }

  public HandlerConfig initialConfig() {
    return initialConfig;
  }

  public void setConfigFunction(Function<Boolean, JsonObject> configFunction) {
    this.configFunction = configFunction;
  }

  public HandlerDesignDelegateInfo delegate() {
    return delegate;
  }

  public String getName() {
    if (delegate == null) {
      return "Unknown";
    }
    // The index is zero-based, so position 0 with a delegate named "Email" gives "1. Email".
    return String.format("%d. %s", indexFunction.apply(this) + 1, delegate.getName());
  }

  public String handlerName() {
    return delegate.getName();
  }

  public String description() {
    return delegate.getDescription();
  }

  public boolean isEnabled() {
    return enabled;
  }

  public EventStreamContext eventStreamContext() {
    return context;
  }

  public void setEnabledConsumer(Consumer<Boolean> enabledConsumer) {
    this.enabledConsumer = enabledConsumer;
  }

  public void setEnabled(boolean enabled) {
    // The consumer runs before the field changes, so isEnabled still returns the old value during
    // the callback.
    if (enabledConsumer != null) {
      enabledConsumer.accept(enabled);
    }
    this.enabled = enabled;
  }
}
