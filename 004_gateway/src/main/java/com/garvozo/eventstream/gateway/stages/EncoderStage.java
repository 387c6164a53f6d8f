/*
 * Replaces the data of each single-event submit with the encoder's output and forwards the updated
 * submit, while other event kinds pass through unchanged. When a cache is supplied, each
 * successfully encoded value is also stored under the stage context's key. An encoding failure
 * completes the submit with an error result and records it through onError, and the submit is not
 * forwarded.
 */
package com.garvozo.eventstream.gateway.stages;

import com.codahale.metrics.Snapshot;
import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.eventstream.gateway.util.LastSourceEventCache;

import java.time.Duration;
import java.util.Map;

import javax.annotation.Nullable;

public class EncoderStage extends Stage {

    private final EventStreamEncoder encoder;

    @Nullable
    private final LastSourceEventCache lastEventCache;

    public EncoderStage(
        String id,
        EventStreamEncoder.Descriptor descriptor,
        StageContext context,
        EventStreamEncoder encoder,
        @Nullable LastSourceEventCache lastEventCache) {

        super(id, descriptor.type(), descriptor.label(), context);
        this.encoder = encoder;
        this.lastEventCache = lastEventCache;
    }

    @Override
    public ProcessResult process(StageEvent event) {
        // Every incoming event is counted here, including non-submit events such as shutdown.
        receivedMeter.mark();
        if (event instanceof StageEvent.Submit submit) {
            // Submits reaching this stage are expected to hold one event, since only firstEvent is
            // encoded.
            assert submit.isSingle();
            encode(submit);
        } else {
            forward(event);
        }
        return ProcessResult.CONTINUE;
    }

    private void encode(StageEvent.Submit submit) {
        assert submit.isSingle();
        long start = System.nanoTime();
        EventPayload event = submit.firstEvent();

        try {
            Object encodedData = encoder.encode(event.getData());
            if (lastEventCache != null) {
                // The cache is written before forwarding, so it keeps the encoded value even if a
                // later stage fails or drops the event.
                lastEventCache.setLastValue(context().key(), encodedData);
            }
            forward(submit.updateData(event.replacePayload(encodedData)));
        } catch (Exception ex) {
            // On failure the submit is completed here and never forwarded, so downstream stages do
            // not see it.
            submit.complete(EventResult.error(getId(), ex));
            onError(ex);
        }
        // The timer sits after the try/catch, so it records both successful and failed encodes.
        processTimeNs.update(Duration.ofNanos(System.nanoTime() - start));
    }

    @Override
    public Map<String, Number> getMetrics(Snapshot processTimeNs) {
        return Map.of(
            "received.count", receivedMeter.getCount(),
            "received.15min", receivedMeter.getFifteenMinuteRate(),
            "received.mean", receivedMeter.getMeanRate(),
            "processTimeNs.mean", processTimeNs.getMean(),
            "processTimeNs.max", processTimeNs.getMax(),
            "processTimeNs.mostRecent", processTimeMostRecent(processTimeNs),
            "errors", errorCount()
        );
    }
}
