/*
 * Stands in for a stage that could not be created and carries a faulted status that wraps the
 * cause. Two factories build the message, one for an unregistered type id and one for a creation
 * exception. Its process method throws on any event.
 */
package com.garvozo.eventstream.gateway.stages;

import com.garvozo.eventstream.stage.StageState;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Stage denoting an inability to create a stage of given type.
 */
public class FaultedStage extends Stage {

    public static FaultedStage doesNotExist(StageContext context, String name, String stageKey, String id) {
        // The name becomes the stage id, the given id becomes the sub-type id, and the label is
        // left empty.
        return new FaultedStage(
            context,
            name,
            id,
            "",
            new IllegalStateException("No %s type registered with id=[%s]".formatted(stageKey, id))
        );
    }

    public static FaultedStage unableToCreate(
        StageContext context,
        String stageKey,
        @Nullable String type,
        @Nullable String typeLabel,
        Exception ex
    ) {
        IllegalStateException exception = new IllegalStateException(
            "Unable to create %s of type=[%s], %s".formatted(stageKey, type, ex.getMessage()));
        String label = typeLabel != null ? typeLabel : "";
        // A null type falls back to the stage key, so stageKey "encoder" with a null type gives
        // subTypeId "encoder". A null label becomes the empty string.
        return new FaultedStage(context, stageKey, Objects.requireNonNullElse(type, stageKey), label, exception);
    }

    public FaultedStage(StageContext context, String key, String subTypeId, String typeLabel, Exception exception) {
        super(key, subTypeId, typeLabel, context);
        setStatus(StageState.faulted(exception));
    }

    @Override
    public ProcessResult process(StageEvent ignored) {
        throw new IllegalStateException("FaultedStage should not receive events.");
    }
}
