/*
 * Keeps the latest event stream state for one project and resource folder path and tells listeners
 * when it changes. The state arrives in two ways: pushes from the receiver and one asynchronous
 * RPC fetch. Both go into setEventStreamState, which is synchronized and skips a state identical
 * to the current one. create builds and initializes the tracker, and dispose unregisters it from
 * the receiver.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.statetracker;

import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.designer.EventStreamPushReceiver;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.mvvm.ViewModelSwingWorkerExecutor;

public class EventStreamStateTracker implements Disposable {

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(EventStreamStateTracker.class);

    private final String projectName;
    private final String resourceFolderPath;
    private final EventStreamPushReceiver receiver;
    private final ViewModelSwingWorkerExecutor executor;
    protected final EventStreamRpc rpc;
    /**
     * Created on first use by getEventSupport, and holds the registered listeners.
     */
    private EventStreamStateTrackerEventSupport eventSupport;

    /**
     * Null until the first push or RPC result arrives.
     */
    private EventStreamState currentState;
    /**
     * Kept because this::handlePushState yields a new object each time it is evaluated, and
     * dispose must unregister the exact instance that was registered.
     */
    private EventStreamPushReceiver.Listener listener;

    public static EventStreamStateTracker create(
        String projectName,
        String resourceFolderPath,
        EventStreamPushReceiver receiver,
        EventStreamRpc rpc,
        ViewModelSwingWorkerExecutor executor
    ) {
        EventStreamStateTracker tracker = new EventStreamStateTracker(projectName, resourceFolderPath, receiver, rpc, executor);
        tracker.initialize();
        return tracker;
    }

    protected EventStreamStateTracker(
        String projectName,
        String resourceFolderPath,
        EventStreamPushReceiver receiver,
        EventStreamRpc rpc,
        ViewModelSwingWorkerExecutor executor
    ) {
        this.projectName = projectName;
        this.resourceFolderPath = resourceFolderPath;
        this.rpc = rpc;
        this.receiver = receiver;
        this.executor = executor;
    }

    public void initialize() {

        // Registering for pushes before the RPC fetch means a push that arrives while the fetch
        // runs is still received.
        this.listener = this::handlePushState;

        //start listening for notifications
        receiver.registerListener(projectName, resourceFolderPath, listener);

        //use rpc to retrieve initial state
        retrieveStateAsync();
    }

    protected void retrieveStateAsync() {
        // The executor runs getStateFromRpc and then calls back with either the state or the
        // exception; on failure only a log entry is written and the current state is kept.
        executor.execute(
            this::getStateFromRpc,
            (state, exception) -> {
                if (exception == null) {
                    LOGGER.debugf("Received from Rpc: state=%s", state);
                    setEventStreamState(state);
                } else {
                    LOGGER.error("Failed to retrieve state", exception);
                }
            }
        );
    }

    protected EventStreamState getStateFromRpc() {
        return rpc.getState(projectName, resourceFolderPath);
    }

    protected synchronized void setEventStreamState(EventStreamState state) {
        // Compared with ==, so only a different instance counts as a change and fires listeners.
        if (currentState == state) {
            //don't bother processing state updates if there's no change
            return;
        }
        this.currentState = state;
        // Fired while holding the tracker's lock, so addListener cannot run between the state
        // change and the notification.
        getEventSupport().fireStateChanged(currentState);
    }

    private synchronized EventStreamStateTrackerEventSupport getEventSupport() {
        if (eventSupport == null) {
            eventSupport = new EventStreamStateTrackerEventSupport(this);
        }
        return eventSupport;
    }

    private void handlePushState(EventStreamState state) {
        setEventStreamState(state);
    }

    /**
     * The new listener first receives the current state directly, which is null if none has
     * arrived yet. Only then is it added for later changes; synchronized, so no change falls
     * between the two.
     */
    public synchronized void addListener(EventStreamStateTrackerListener listener) {
        listener.onStateChanged(
            EventStreamStateTrackerEvent.create(
                this, currentState
            )
        );
        getEventSupport().addListener(listener);
    }

    public void removeListener(EventStreamStateTrackerListener listener) {
        getEventSupport().removeListener(listener);
    }

    public void dispose() {
        receiver.unregisterListener(projectName, resourceFolderPath, listener);
    }
}
