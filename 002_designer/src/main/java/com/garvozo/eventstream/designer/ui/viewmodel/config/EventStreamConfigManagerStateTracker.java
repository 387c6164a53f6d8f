/*
 * Polls a config manager's hasEdits once a second on a Swing timer and fires a change event, with
 * the manager as source, only when the result differs from the previous poll or on the first poll.
 * The timer and the change support are created lazily, so listeners can be added before the timer
 * starts. The timer runs between startTimer and stopTimer.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.config;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.event.ChangeEventSupport;

import javax.swing.Timer;
import javax.swing.event.ChangeListener;

class EventStreamConfigManagerStateTracker {

    private final LoggerEx logger = LoggerEx.newBuilder().build(EventStreamConfigManager.class);
    private final EventStreamConfigManager configManager;

    private ChangeEventSupport<EventStreamConfigManager> changeEventSupport;
    /**
     * A null value means no poll has run yet, so the first tick always fires.
     */
    private Boolean hasEdits = null;
    private Timer timer;

    public EventStreamConfigManagerStateTracker(EventStreamConfigManager manager) {
        this.configManager = manager;
    }

    private Timer getTimer() {
        if (timer == null) {
            // javax.swing.Timer repeats by default and runs updateState on the event dispatch
            // thread every 1000 ms.
            timer = new Timer(1000, (e) -> updateState());
        }
        return timer;
    }

    public void startTimer() {
        // Stopping first means a repeated start begins a fresh one-second delay.
        stopTimer();
        getTimer().start();
    }

    public void stopTimer() {
        getTimer().stop();
    }

    private void updateState() {
        boolean edited = hasEdits();
        // For example, null then false fires, false then true fires, and true then true stays
        // silent.
        if (hasEdits == null || edited != hasEdits) {
            logger.debugf("Fire change event: hasEdits=%s", edited);
            hasEdits = edited;
            fireChangeEvent();
        }
    }

    private boolean hasEdits() {
        return configManager.hasEdits();
    }

    public void addChangeListener(ChangeListener listener) {
        getChangeEventSupport().addListener(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        getChangeEventSupport().removeListener(listener);
    }

    protected void fireChangeEvent() {
        getChangeEventSupport().fireChange();
    }

    private ChangeEventSupport<EventStreamConfigManager> getChangeEventSupport() {
        if (changeEventSupport == null) {
            changeEventSupport = new ChangeEventSupport<>(configManager);
        }
        return changeEventSupport;
    }
}
