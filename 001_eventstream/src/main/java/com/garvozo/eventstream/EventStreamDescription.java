/*
 * Immutable summary of one event stream: project, path, enabled flag, state, source type.
 */
package com.garvozo.eventstream;

public record EventStreamDescription(
    String project,
    String path,
    boolean enabled,
    EventStreamState state,
    String sourceType
) {}
