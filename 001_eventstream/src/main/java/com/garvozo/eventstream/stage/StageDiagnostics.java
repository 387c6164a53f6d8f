package com.garvozo.eventstream.stage;

import java.util.List;
import java.util.Map;

/**
 * One stage's diagnostics: its name within the stream, its type id, label, state, recent errors
 * and metrics by name (see EventStreamConstants.Metrics).
 */
public record StageDiagnostics(
    String name,
    String typeId,
    String label,
    StageState state,
    List<StageError> errors,
    Map<String, Number> metrics
) {}
