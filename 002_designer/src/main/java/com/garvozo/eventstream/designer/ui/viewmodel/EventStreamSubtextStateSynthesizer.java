/*
 * Merges the runtime state reported by EventStreamStateTracker with the edit and handler status of
 * the config manager into one SubtextStateInfo, published through stateInfo(). create builds the
 * object and calls initialize, which registers a listener on the tracker and a change listener on
 * the config manager. Config changes rebuild the flag set, while tracker events only strip
 * POST_SAVE on STARTING_UP; both then run updateState. updateState shows PENDING_SAVE while
 * UNSAVED_CHANGES is set without POST_SAVE, and otherwise maps the tracker state. setPostSaveFlag
 * only adds POST_SAVE; nothing is republished until the next event.
 */
package com.garvozo.eventstream.designer.ui.viewmodel;

import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.designer.ui.viewmodel.config.EventStreamConfigManager;
import com.garvozo.eventstream.designer.ui.viewmodel.statetracker.EventStreamStateTracker;
import com.garvozo.eventstream.designer.ui.viewmodel.statetracker.EventStreamStateTrackerEvent;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.mvvm.PropertyPublisher;
import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EventStreamSubtextStateSynthesizer {

    private final LoggerEx logger = LoggerEx.newBuilder().build(EventStreamSubtextStateSynthesizer.class);
    private final PropertyPublisher<SubtextStateInfo> stateInfo = new PropertyPublisher<>(SubtextStateInfo.create(SubtextStateInfo.State.STARTING_UP, Set.of()));

    private final Supplier<EventStreamConfigManager> configManagerSupplier;
    private final EventStreamStateTracker stateTracker;

    /**
     * Latest tracker event, kept so a config change can recompute the state without a new tracker
     * event.
     */
    private EventStreamStateTrackerEvent lastEvent;
    private SubtextStateInfo currentStateInfo = SubtextStateInfo.create(SubtextStateInfo.State.UNKNOWN, Set.of());
    /**
     * Holds the flags that updateState reads; replaced as a whole by setFlags rather than edited
     * in place.
     */
    private Set<SubtextStateInfo.Flag> currentFlags = Set.of();

    public static EventStreamSubtextStateSynthesizer create(EventStreamStateTracker stateTracker, Supplier<EventStreamConfigManager> configManagerSupplier) {
        EventStreamSubtextStateSynthesizer synthesizer = new EventStreamSubtextStateSynthesizer(stateTracker, configManagerSupplier);
        synthesizer.initialize();
        return synthesizer;
    }

    private EventStreamSubtextStateSynthesizer(
        EventStreamStateTracker stateTracker,
        Supplier<EventStreamConfigManager> configManagerSupplier
    ) {
        this.stateTracker = stateTracker;
        this.configManagerSupplier = configManagerSupplier;
    }

    public void initialize() {
        stateTracker.addListener(this::handleStateTrackerEvent);
        // The supplier is called again inside the listener, so the state is read from whatever
        // manager it returns at the time of the change.
        configManagerSupplier.get().addChangeListener(e -> handleConfigManagerChangeEvent(configManagerSupplier.get()));
    }

    private void handleConfigManagerChangeEvent(EventStreamConfigManager configManager) {
        logger.debugf("ConfigManagerChangeEvent: hasEdits=%s, hasHandlers=%s", configManager.hasEdits(), configManager.hasHandlers());
        var flags = new HashSet<SubtextStateInfo.Flag>();
        if (configManager.hasEdits()) flags.add(SubtextStateInfo.Flag.UNSAVED_CHANGES);
        if (!configManager.hasHandlers()) flags.add(SubtextStateInfo.Flag.NO_HANDLERS);
        // POST_SAVE is carried over from the current flags, since the config manager has no
        // knowledge of it; only a STARTING_UP event removes it.
        if (hasFlag(SubtextStateInfo.Flag.POST_SAVE)) flags.add(SubtextStateInfo.Flag.POST_SAVE);
        setFlags(flags);
        updateState(lastEvent);
    }

    private void setFlags(@Nonnull Set<SubtextStateInfo.Flag> flags) {
        logger.debugf("Setting flags: %s", flags);
        // Only the stored set changes here; publishing happens later through updateState.
        if (!currentFlags.equals(flags)) {
            logger.debugf("Updating flags: %s, old=%s", flags, currentFlags);
            currentFlags = flags;
        }
    }

    private void handleStateTrackerEvent(EventStreamStateTrackerEvent event) {
        logger.debugf("StateTrackerEvent: %s, text=%s", event.state(), event.extendedText());
        // A STARTING_UP event ends the post-save window, so unsaved edits show as PENDING_SAVE
        // again. Example: flags {UNSAVED_CHANGES, POST_SAVE} become {UNSAVED_CHANGES} and the
        // result is PENDING_SAVE.
        if (event.state() == EventStreamState.STARTING_UP) {
            var flags = new HashSet<>(currentFlags);
            flags.remove(SubtextStateInfo.Flag.POST_SAVE);
            logger.debugf("Removing POST_SAVE: %s", flags);
            setFlags(flags);
        }
        updateState(event);
    }

    private boolean hasFlag(SubtextStateInfo.Flag flag) {
        if (currentFlags == null) {
            return false;
        }
        return currentFlags.contains(flag);
    }

    private void updateState(EventStreamStateTrackerEvent event) {
        lastEvent = event;
        logger.debugf("Updating state: state=%s, flags=%s", event.state(), currentFlags);

        // PENDING_SAVE overrides the runtime state. With {UNSAVED_CHANGES} and a RUNNING event the
        // result is PENDING_SAVE; with {UNSAVED_CHANGES, POST_SAVE} it is RUNNING.
        if (hasFlag(SubtextStateInfo.Flag.UNSAVED_CHANGES) && !hasFlag(SubtextStateInfo.Flag.POST_SAVE)) {
            setStateInfo(SubtextStateInfo.create(
                SubtextStateInfo.State.PENDING_SAVE,
                currentFlags));
            return;
        }

        var state = toSubtextState(event.state());
        var message = toExtendedText(event.state());
        setStateInfo(SubtextStateInfo.create(state, message, currentFlags));
    }

    private SubtextStateInfo.State toSubtextState(EventStreamState state) {
        // A null state maps to UNKNOWN; STOPPED, INACTIVE and TRIAL_EXPIRED all collapse to
        // STOPPED.
        if (state == null) return SubtextStateInfo.State.UNKNOWN;
        return switch (state) {
            case RUNNING -> SubtextStateInfo.State.RUNNING;
            case DISABLED -> SubtextStateInfo.State.DISABLED;
            case STARTING_UP -> SubtextStateInfo.State.STARTING_UP;
            case STOPPING -> SubtextStateInfo.State.SHUTTING_DOWN;
            case STOPPED, INACTIVE, TRIAL_EXPIRED -> SubtextStateInfo.State.STOPPED;
            case FAULTED -> SubtextStateInfo.State.FAILED;
        };
    }

    private String toExtendedText(@Nullable EventStreamState state) {
        // Only TRIAL_EXPIRED carries a message, which tells it apart from the other states shown
        // as STOPPED.
        if (state == EventStreamState.TRIAL_EXPIRED) return "Trial Expired";
        return null;
    }

    private void setStateInfo(SubtextStateInfo stateInfo) {
        // Compares by reference, so an equal but newly created info still passes here and
        // submitDistinct decides whether subscribers see it.
        if (currentStateInfo == stateInfo) return;
        logger.debugf("Setting stateInfo: %s, message: %s, flags: %s", stateInfo.state(), stateInfo.message(), stateInfo.flags());
        currentStateInfo = stateInfo;
        this.stateInfo.submitDistinct(currentStateInfo);
    }

    /**
     * Marks that a save has just happened so unsaved edits do not show PENDING_SAVE until the
     * stream restarts.
     */
    public void setPostSaveFlag() {
        logger.debugf("Setting POST_SAVE: %s", currentStateInfo);
        var flags = new HashSet<>(currentFlags);
        flags.add(SubtextStateInfo.Flag.POST_SAVE);
        setFlags(flags);
    }

    public PropertyPublisherReadOnly<SubtextStateInfo> stateInfo() {
        return stateInfo.readOnly();
    }

}
