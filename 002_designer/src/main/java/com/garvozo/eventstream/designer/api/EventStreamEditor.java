package com.garvozo.eventstream.designer.api;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.gui.EnableComponentSupport;
import com.garvozo.ignition.designer.gui.util.StopCellEditTableSupport;

import javax.swing.JPanel;

/**
 * Swing view supplied by an {@link EventStreamDesignDelegate}, used to configure the behavior
 * of a particular type of event source or handler.
 *
 * @see EnableComponentSupport
 * @see StopCellEditTableSupport
 */
public abstract class EventStreamEditor extends JPanel {

    private EnableComponentSupport enabledSupport;
    private StopCellEditTableSupport tableSupport;

    /**
     * Created on first use and reused for every later call.
     */
    private StopCellEditTableSupport getTableSupport() {
        if (tableSupport == null) {
            tableSupport = new StopCellEditTableSupport(this);
        }
        return tableSupport;
    }

    // -- propagate methods for components
    protected void stopCellEditing() {
        getTableSupport().stopCellEditing();
    }

    /**
     * Created on first use and reused for every later call.
     */
    private EnableComponentSupport getEnabledSupport() {
        if (enabledSupport == null) {
            enabledSupport = new EnableComponentSupport(this);
        }
        return enabledSupport;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getEnabledSupport().setEnabled(enabled);
    }

    /**
     * Configures the editor with - if the configuration is not null - the saved configuration
     * that should be applied to this view.
     * <p>
     * This is where the UI is inflated and set up to be interactive.
     *
     * @see EventStreamDesignDelegate#getEditor(EventStreamContext)
     */
    public abstract void initialize(EventStreamContext context, JsonObject config);

    /**
     * Serialize the state of the UI in a format persisted along with the project.
     * <p>
     * Called - like on save - to request the config data.
     */
    public abstract JsonObject getConfig();

    /**
     * Callback that happens when the editor is saved. Stops any active table cell editing,
     * so deriving classes that override this should call this implementation.
     *
     * @see #stopCellEditing
     */
    public void onSave() {
        stopCellEditing();
    }

    /**
     * Hook for clean-up when the editor is no longer needed.
     */
    public void dispose() {
    }
}
