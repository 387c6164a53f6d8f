package com.garvozo.eventstream.designer.ui.viewmodel;

import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;

/**
 * Provides a title and description.
 */
@FunctionalInterface
public interface Titler {
    /**
     * Has a single method, so a lambda or method reference can implement it.
     */
    PropertyPublisherReadOnly<TitleInfo> title();
}
