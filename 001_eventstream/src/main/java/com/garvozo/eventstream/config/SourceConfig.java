/*
 * Names a source type with optional JSON settings, which may be null.
 */
package com.garvozo.eventstream.config;

import com.garvozo.ignition.common.gson.JsonObject;

import javax.annotation.Nullable;

public record SourceConfig(String type, @Nullable JsonObject config) {
}
