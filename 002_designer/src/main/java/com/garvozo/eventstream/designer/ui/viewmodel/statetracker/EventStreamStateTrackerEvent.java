/*
 * Event object handed to tracker listeners, holding the tracker as source, the state, which may be
 * null, and an optional extended text.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.statetracker;

import com.garvozo.eventstream.EventStreamState;

import java.io.Serial;
import java.util.EventObject;

public class EventStreamStateTrackerEvent extends EventObject {

    @Serial
    private static final long serialVersionUID = -2590937883140576429L;

    private final EventStreamState state;
    /**
     * Null when built through create or through the one-argument fireStateChanged.
     */
    private final String extendedText;


    public EventStreamStateTrackerEvent(EventStreamStateTracker source, EventStreamState state, String extendedText) {
        super(source);
        this.state = state;
        this.extendedText = extendedText;
    }

    public EventStreamState state() {
        return state;
    }

    public String extendedText() {
        return extendedText;
    }

    /**
     * Shortcut for an event without extended text; addListener uses it for the initial callback.
     */
    public static EventStreamStateTrackerEvent create(EventStreamStateTracker source, EventStreamState state) {
        return new EventStreamStateTrackerEvent(source, state, null);
    }

}
