package com.garvozo.eventstream.gateway.stages.batch;

import com.garvozo.eventstream.gateway.stages.StageEvent;
import com.garvozo.eventstream.gateway.stages.StageEvent.Shutdown;
import com.garvozo.eventstream.gateway.stages.StageEvent.Submit;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public abstract class BatchStrategy {

    public interface Listener {

        void onEventsReady(@Nullable Submit batch, @Nullable Shutdown shutdown);
    }

    /**
     * Atomic so the stage can set or clear the listener while forwarding runs on another thread.
     */
    private final AtomicReference<Listener> submitConsumer = new AtomicReference<>();

    /**
     * @return Number of unflushed events currently in the queue
     */
    public abstract int queuedEventCount();

    /**
     * @return max size of the queue, or zero to indicate an unbounded queue configuration
     */
    public abstract int queueSize();

    /**
     * Process each incoming event and update the state of the batcher accordingly.
     */
    public abstract void process(StageEvent event);

    /**
     * With no listener set, the batch and shutdown are discarded and their futures are left as
     * they are.
     */
    final public void forwardEvents(@Nullable Submit batch, @Nullable Shutdown shutdown) {
        var finalConsumer = submitConsumer.get();
        if (finalConsumer != null) {
            finalConsumer.onEventsReady(batch, shutdown);
        }
    }

    final public void onBatchReady(@Nullable Listener submitConsumer) {
        this.submitConsumer.set(submitConsumer);
    }

}
