// Stand-in for the host platform's PropertySubscriber: a Flow subscriber to a property publisher
// that runs its callback on the Swing event thread (at once when already there).
package com.garvozo.ignition.designer.mvvm;

import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly.Emission;

import java.util.concurrent.Flow;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public class PropertySubscriber<T> implements Flow.Subscriber<Emission<T>> {

    private final Consumer<? super Flow.Subscription> onSubscribe;
    private final BiConsumer<Emission<T>, T> onNext;

    /**
     * @param onSubscribe gets the subscription (a BinderContext keeps it to cancel on dispose); may
     *                    be null
     * @param onNext      gets each emission with its value
     */
    public PropertySubscriber(Consumer<? super Flow.Subscription> onSubscribe, BiConsumer<Emission<T>, T> onNext) {
        this.onSubscribe = onSubscribe;
        this.onNext = onNext;
    }

    /**
     * A subscriber that only wants the values.
     */
    public static <T> PropertySubscriber<T> create(Consumer<? super Flow.Subscription> onSubscribe, Consumer<T> onValue) {
        return new PropertySubscriber<>(onSubscribe, (emission, value) -> onValue.accept(value));
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        if (onSubscribe != null) {
            onSubscribe.accept(subscription);
        }
    }

    @Override
    public void onNext(Emission<T> emission) {
        if (SwingUtilities.isEventDispatchThread()) {
            onNext.accept(emission, emission.value());
        } else {
            SwingUtilities.invokeLater(() -> onNext.accept(emission, emission.value()));
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // property publishers never fail
    }

    @Override
    public void onComplete() {
        // property publishers never complete
    }
}
