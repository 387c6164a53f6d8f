// Stand-in for the host platform's PropertyPublisherReadOnly: the read side of a PropertyPublisher.
// Subscribers get the current emission at once, then every later one.
package com.garvozo.ignition.designer.mvvm;

import java.util.concurrent.Flow;

public interface PropertyPublisherReadOnly<T> extends Flow.Publisher<PropertyPublisherReadOnly.Emission<T>> {

    /**
     * The last value submitted; a warning keeps the value it came with.
     */
    T lastEmission();

    /**
     * What subscribers receive: the value and the state it is in. NORMAL carries no text; PROMPT,
     * INFO and WARN carry a text for the view to show with (or over) the value.
     */
    record Emission<T>(T value, State state, String stateText) {
        public enum State { NORMAL, PROMPT, INFO, WARN }
    }
}
