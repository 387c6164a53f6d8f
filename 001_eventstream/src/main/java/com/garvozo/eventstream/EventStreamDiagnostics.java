/*
 * Snapshot of one stream's state with diagnostics keyed by stage name. Helpers collect the newest
 * errors across all stages and render a multi-line text form.
 */
package com.garvozo.eventstream;

import com.garvozo.eventstream.stage.StageDiagnostics;
import com.garvozo.eventstream.stage.StageError;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public record EventStreamDiagnostics(
    String project,
    String path,
    String state,
    Map<String, StageDiagnostics> stageDiagnostics
) {
    /**
     * Flattens the errors of every stage, sorts them by time with the newest first, and keeps the
     * first count. For example, errors at times 5 and 9 in one stage and 7 in another, with count
     * 2, give 9 then 7. A negative count makes limit throw IllegalArgumentException.
     */
    public List<StageError> mostRecentErrors(int count) {
        return stageDiagnostics.values().stream()
            .flatMap(stageDiag -> stageDiag.errors().stream())
            .sorted(Comparator.comparingLong(StageError::time).reversed())
            .limit(count)
            .toList();
    }

    @Nullable
    public StageDiagnostics getStageDiagnostics(String stageName) {
        return stageDiagnostics.get(stageName);
    }

    @NotNull
    @Override
    public String toString() {
        var sb = new StringBuilder();
        sb.append("EventStreamDiagnostics(project=")
            .append(project)
            .append(", path=")
            .append(path)
            .append(", state=")
            .append(state)
            .append(", stageDiagnostics=[");
        // Each stage is written on its own tab-indented line, in the map's iteration order.
        stageDiagnostics.values().forEach(stageDiag -> sb.append("\n\t").append(stageDiag));
        sb.append("])");
        return sb.toString();
    }
    
}
