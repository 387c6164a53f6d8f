/*
 * Lets a view model expose whether its section is enabled.
 */
package com.garvozo.eventstream.designer.ui.viewmodel;

import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly;

public interface EnabledBindable {

    PropertyPublisherReadOnly<Boolean> enabled();

}
