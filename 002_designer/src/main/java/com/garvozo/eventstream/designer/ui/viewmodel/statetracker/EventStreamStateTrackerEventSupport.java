/*
 * Fans a state change out to every registered tracker listener; the base EventSupport holds the
 * listeners and the tracker as source.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.statetracker;

import com.garvozo.eventstream.EventStreamState;
import com.garvozo.ignition.designer.event.EventSupport;

public class EventStreamStateTrackerEventSupport extends EventSupport<EventStreamStateTracker, EventStreamStateTrackerListener> {

    public EventStreamStateTrackerEventSupport(EventStreamStateTracker source) {
        super(source, EventStreamStateTrackerListener.class);
    }


    public void fireStateChanged(EventStreamState state) {
        fireStateChanged(state, null);
    }

    public void fireStateChanged(EventStreamState state, String extendedText) {

        // One event is built, and the same instance is passed to each listener.
        EventStreamStateTrackerEvent event = new EventStreamStateTrackerEvent(getSource(), state, extendedText);

        notifyListeners(listener -> listener.onStateChanged(event));

    }
}
