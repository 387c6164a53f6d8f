/*
 * Reads a file once at startup and turns its content into events for the subscriber. The factory
 * builds an instance from the path and batch size in FileSourceConfig. onStartup opens the file as
 * UTF-8 and picks a reader by file extension. A ".txt" file gives one event per line. A ".json"
 * file is parsed as one JSON value, giving one event for an object or one event per element for an
 * array. Each batch submission is joined before reading continues, so batches reach the subscriber
 * one at a time and in file order. Any failure leaves onStartup as a RuntimeException.
 */
package com.garvozo.eventstream.gateway.sources;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.SourceDescriptor;
import com.garvozo.eventstream.config.source.FileSourceConfig;
import com.garvozo.eventstream.gateway.api.EventStreamContext;
import com.garvozo.eventstream.gateway.api.EventStreamSource;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileSource implements EventStreamSource {

    public static Factory createFactory() {
        return new Factory() {
            @Override
            public SourceDescriptor getDescriptor() {
                return new SourceDescriptor("file", "File", "Reads text lines from a file");
            }

            @Override
            public EventStreamSource create(EventStreamContext context, JsonObject config) {
                FileSourceConfig sourceConfig = FileSourceConfig.fromJson(config);
                return new FileSource(sourceConfig.filePath(), sourceConfig.batchSize());
            }
        };
    }

    /**
     * One static Gson instance is shared by every FileSource, since it holds no per-file state.
     */
    private static final Gson GSON = new GsonBuilder().create();

    private final String filePath;
    /**
     * Compared with == after each add. A batchSize of 0 or less never matches, so all events go in
     * the single final submission.
     */
    private final int batchSize;

    public FileSource(String filePath, int batchSize) {
        this.filePath = filePath;
        this.batchSize = batchSize;
    }

    @Override
    public void onStartup(Subscriber subscriber) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                // Thrown inside the try, so it reaches the caller wrapped in the RuntimeException
                // from the catch below.
                throw new IllegalArgumentException("File doesn't exist at path, '%s'".formatted(filePath));
            }

            FileInputStream inputStream = new FileInputStream(file);
            // Closing the BufferedReader also closes the InputStreamReader and FileInputStream
            // under it, even if forwarding throws.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                // The extension match is case-sensitive. A file with any other extension is
                // opened, closed and produces no events.
                if (filePath.endsWith(".txt")) {
                    forwardEachLine(reader, subscriber);
                } else if (filePath.endsWith(".json")) {
                    forwardJson(reader, subscriber);
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void forwardEachLine(BufferedReader reader, Subscriber subscriber) throws IOException {
        String line;
        List<EventPayload> events = new ArrayList<>();
        while ((line = reader.readLine()) != null) {
            EventPayload payload = EventPayload.from(line);

            events.add(payload);
            if (events.size() == batchSize) {
                // A copy is passed because the list is cleared right after. join blocks until the
                // subscriber finishes, and a failed submission throws out to onStartup. Example:
                // batchSize 3 and 7 lines give batches of 3, 3, then 1.
                subscriber.submitEvents(new ArrayList<>(events)).toCompletableFuture().join();
                events.clear();
            }
        }

        // Flushes the partial batch left when the line count is not a multiple of batchSize.
        if (!events.isEmpty()) {
            subscriber.submitEvents(new ArrayList<>(events)).toCompletableFuture().join();
            events.clear();
        }
    }

    private void forwardJson(BufferedReader reader, Subscriber subscriber) {
        // The whole stream is parsed into one tree before anything is submitted. A top-level
        // primitive matches neither branch below and yields no events.
        JsonElement element = GSON.fromJson(reader, JsonElement.class);

        if (element instanceof JsonObject jsonObject) {
            // A single object is sent as one event through submitEvent, not as a batch.
            subscriber.submitEvent(EventPayload.from(jsonObject))
                .toCompletableFuture()
                .join();
        } else if (element instanceof JsonArray jsonArray) {
            List<EventPayload> events = new ArrayList<>();

            for (int i = 0; i < jsonArray.size(); i++) {
                events.add(EventPayload.from(jsonArray.get(i)));

                // Same batching rule as forwardEachLine, with one array element per event.
                if (events.size() == batchSize) {
                    subscriber.submitEvents(new ArrayList<>(events)).toCompletableFuture().join();
                    events.clear();
                }
            }

            if (!events.isEmpty()) {
                subscriber.submitEvents(new ArrayList<>(events)).toCompletableFuture().join();
                events.clear();
            }
        }
    }

    /**
     * Nothing to release, because all reading finishes and the file is closed inside onStartup.
     */
    @Override
    public void onShutdown() {

    }
}
