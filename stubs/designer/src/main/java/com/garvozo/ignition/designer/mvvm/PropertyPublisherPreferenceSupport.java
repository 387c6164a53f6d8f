// Stand-in for the host platform's PropertyPublisherPreferenceSupport: keeps a publisher's value in
// the user's preferences, so it survives a restart of the designer.
package com.garvozo.ignition.designer.mvvm;

import java.util.prefs.Preferences;

public final class PropertyPublisherPreferenceSupport {

    private PropertyPublisherPreferenceSupport() {
    }

    /**
     * Submits the stored value (if one is stored) under the owner's node and key, then stores
     * every value the publisher emits.
     */
    public static void install(Class<?> owner, String key, PropertyPublisher<Boolean> publisher) {
        Preferences preferences = Preferences.userNodeForPackage(owner).node(owner.getSimpleName());
        String stored = preferences.get(key, null);
        if (stored != null) {
            publisher.submit(Boolean.parseBoolean(stored));
        }
        publisher.subscribe(PropertySubscriber.create(null, value -> {
            if (value != null) {
                preferences.putBoolean(key, value);
            }
        }));
    }
}
