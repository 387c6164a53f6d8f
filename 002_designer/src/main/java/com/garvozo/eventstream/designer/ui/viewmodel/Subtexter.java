package com.garvozo.eventstream.designer.ui.viewmodel;

import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;

/**
 * Provides a subtext message that reflects the view model's status.
 */
public interface Subtexter {
    /**
     * Returned as a publisher so binders see the subtext change along with the status.
     */
    PropertyPublisherReadOnly<String> subtext();
}
