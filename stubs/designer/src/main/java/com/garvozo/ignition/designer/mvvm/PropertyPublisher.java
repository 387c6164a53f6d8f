// Stand-in for the host platform's PropertyPublisher: a value holder on java.util.concurrent.Flow
// that publishes each submitted value (with its state) to its subscribers.
package com.garvozo.ignition.designer.mvvm;

import com.garvozo.ignition.designer.mvvm.PropertyPublisherReadOnly.Emission.State;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Flow;

public class PropertyPublisher<T> implements PropertyPublisherReadOnly<T> {

    private final List<Flow.Subscriber<? super Emission<T>>> subscribers = new CopyOnWriteArrayList<>();
    private Emission<T> last;

    public PropertyPublisher(T initialValue) {
        last = new Emission<>(initialValue, State.NORMAL, null);
    }

    @Override
    public synchronized T lastEmission() {
        return last.value();
    }

    public void submit(T value) {
        emit(new Emission<>(value, State.NORMAL, null), false);
    }

    /**
     * Publishes only when the value (or its state) differs from the last emission.
     *
     * @return whether it was published
     */
    public boolean submitDistinct(T value) {
        return emit(new Emission<>(value, State.NORMAL, null), true);
    }

    public boolean submitDistinctWithPrompt(T value, String prompt) {
        return emit(new Emission<>(value, State.PROMPT, prompt), true);
    }

    /**
     * Publishes the value as loading: an INFO emission that views show over it.
     */
    public void submitLoading(T value) {
        emit(new Emission<>(value, State.INFO, "Loading..."), false);
    }

    /**
     * Publishes a warning; the value stays what it was.
     */
    public void submitWarning(String warning) {
        emit(new Emission<>(lastEmission(), State.WARN, warning), false);
    }

    private boolean emit(Emission<T> emission, boolean distinct) {
        synchronized (this) {
            if (distinct && Objects.equals(last, emission)) {
                return false;
            }
            last = emission;
        }
        subscribers.forEach(subscriber -> subscriber.onNext(emission));
        return true;
    }

    @Override
    public void subscribe(Flow.Subscriber<? super Emission<T>> subscriber) {
        subscribers.add(subscriber);
        subscriber.onSubscribe(new Flow.Subscription() {
            @Override
            public void request(long n) {
                // every emission is delivered; there is no backlog to request from
            }

            @Override
            public void cancel() {
                subscribers.remove(subscriber);
            }
        });
        Emission<T> current;
        synchronized (this) {
            current = last;
        }
        if (subscribers.contains(subscriber)) {
            subscriber.onNext(current);
        }
    }

    /**
     * A view of this publisher that cannot submit.
     */
    public PropertyPublisherReadOnly<T> readOnly() {
        PropertyPublisher<T> publisher = this;
        return new PropertyPublisherReadOnly<>() {
            @Override
            public T lastEmission() {
                return publisher.lastEmission();
            }

            @Override
            public void subscribe(Flow.Subscriber<? super Emission<T>> subscriber) {
                publisher.subscribe(subscriber);
            }
        };
    }
}
