package com.garvozo.eventstream.designer.ui.viewmodel;

import com.garvozo.ignition.designer.mvvm.ViewModel;

/**
 * A view model that takes in and hands back its portion of a config.
 */
public interface ConfigViewModel<T> extends ViewModel {

    /**
     * Loads the given config state into this view model.
     */
    void initialize(T config);

    /**
     * Returns this view model's portion of the config as it is currently edited.
     */
    T getConfig();
}
