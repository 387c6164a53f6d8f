/*
 * Contract for an editor view model. It is initialized with the context and a nullable saved
 * config, and it serializes through getConfig. By default onEnabled does nothing and dispose
 * passes this view model to DisposeUtilities.disposeAll.
 */
package com.garvozo.eventstream.designer.api;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.mvvm.ViewModel;
import com.garvozo.ignition.designer.mvvm.binders.swing.DisposeUtilities;

import javax.annotation.Nullable;

public interface EventStreamEditorViewModel extends ViewModel {
    void initialize(EventStreamContext context, @Nullable JsonObject config);

    JsonObject getConfig();

    default void onEnabled(boolean enabled) {
        // set components to enabled/disabled
    }

    default void dispose() {
        DisposeUtilities.disposeAll(this);
    }
}
