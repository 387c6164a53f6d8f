/*
 * Emits a single event built from data in the source's own config, once per startup. getEncoder
 * picks an encoder from the registry by the configured encoding: String, base-64 byte array or
 * JSON object. onStartup encodes config.data() with it, submits the event and waits up to
 * SUBMIT_TIMEOUT_MS for the result. Encoding, submission and timeout failures go to the
 * subscriber's onError instead of being thrown.
 */
package com.garvozo.eventstream.gateway.sources;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.SourceDescriptor;
import com.garvozo.eventstream.config.source.SuppliedSourceConfig;
import com.garvozo.eventstream.encoder.EncoderException;
import com.garvozo.eventstream.encoder.EventStreamEncoder;
import com.garvozo.eventstream.gateway.api.EventStreamContext;
import com.garvozo.eventstream.gateway.api.EventStreamSource;
import com.garvozo.eventstream.gateway.encoding.ByteArrayEncoder;
import com.garvozo.eventstream.gateway.encoding.EncoderFactory;
import com.garvozo.eventstream.gateway.encoding.EncoderRegistry;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SuppliedSource implements EventStreamSource {

    public static Factory createFactory(EncoderRegistry encoders) {
        return new Factory() {
            @Override
            public SourceDescriptor getDescriptor() {
                return new SourceDescriptor(
                    "ignition.supplied",
                    "Supplied",
                    "Emits only the Object provided by Supplier"
                );
            }

            @Override
            public EventStreamSource create(
                EventStreamContext context,
                JsonObject config) {

                return new SuppliedSource(
                    encoders,
                    SuppliedSourceConfig.fromJson(config)
                );
            }
        };
    }

    /**
     * 30,000 ms, i.e. 30 seconds. When it expires, get throws TimeoutException, which is reported
     * to onError. The timeout does not cancel the pending submission.
     */
    private static final long SUBMIT_TIMEOUT_MS = 30_000;

    private final EncoderRegistry encoders;
    private final SuppliedSourceConfig config;

    public SuppliedSource(
        EncoderRegistry encoders,
        SuppliedSourceConfig config) {

        this.encoders = encoders;
        this.config = config;
    }

    @Override
    public void onStartup(Subscriber subscriber) {
        try {
            EventPayload event = EventPayload.from(
                getEncoder().encode(config.data())
            );

            CompletableFuture<EventResult> eventCompletable = subscriber.submitEvent(event)
                .toCompletableFuture();

            // The EventResult itself is ignored; only whether the submission completes, fails or
            // times out matters.
            eventCompletable.get(SUBMIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and nothing is reported to the subscriber.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException | EncoderException e) {
            subscriber.onError(e);
        }
    }

    private EventStreamEncoder getEncoder() {
        // Every case returns, so control leaves the switch only for an encoding constant that has
        // no case here.
        switch (config.encoding()) {
            case STRING: {
                EncoderFactory factory = encoders.factoryByType(String.class);
                Objects.requireNonNull(factory, "Missing encoder for String");
                // The String encoder is created with no config.
                return factory.create(null);
            }
            case BASE_64: {
                EncoderFactory factory = encoders.factoryByType(byte[].class);
                Objects.requireNonNull(factory, "Missing encoder for byte[]");
                // Unlike the String and JsonObject encoders, the byte-array encoder gets a config
                // object that selects its base-64 mode.
                JsonObject encoderConfig = new JsonObject();
                encoderConfig.addProperty("encoding", ByteArrayEncoder.BASE_64_ENCODING);
                return factory.create(encoderConfig);
            }
            case JSON_OBJECT: {
                EncoderFactory factory = encoders.factoryByType(JsonObject.class);
                Objects.requireNonNull(factory, "Missing encoder for JsonObject");
                return factory.create(null);
            }
        }

        // Reached only for an encoding constant missing from the switch.
        throw new IllegalArgumentException(
            "Unknown encoder type '%s'".formatted(config.encoding().name())
        );
    }

    @Override
    public void onShutdown() {

    }
}
