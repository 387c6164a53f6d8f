package com.garvozo.eventstream.gateway.stages;

import com.garvozo.eventstream.stage.StageState;

/**
 * Stage for disabled children of a chain. Acts like a no-op stage where the event is simply forwarded to the next step.
 */
public class DisabledStage extends Stage {

    public DisabledStage(String id, String subTypeId, String label, StageContext context) {
        super(id, subTypeId, label, context);
        setStatus(StageState.DISABLED);
    }

    @Override
    public ProcessResult process(StageEvent event) {
        // Forwards without marking metrics or timing, so every event, shutdowns included, passes
        // straight through a disabled stage.
        forward(event);
        return ProcessResult.CONTINUE;
    }
}
