/*
 * Callback a tracker invokes on state changes and once when added.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.statetracker;

import java.util.EventListener;

public interface EventStreamStateTrackerListener extends EventListener {

    void onStateChanged(EventStreamStateTrackerEvent event);
}
