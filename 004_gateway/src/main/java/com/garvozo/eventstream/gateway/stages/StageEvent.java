/*
 * Defines the events passed between stages, each carrying a future that callers wait on for the
 * final result. Submit holds one or more payloads. combine merges several submits into one, and
 * completing the merged future pushes that result, or an error result built from its exception, to
 * every original future. split fans an event into count copies with their own futures and
 * completes the parent only after every copy has completed, choosing the first ERROR or ABORTED
 * result in copy order, otherwise a handled result. Shutdown follows the same split pattern
 * without payloads.
 */
package com.garvozo.eventstream.gateway.stages;

import com.garvozo.eventstream.EventPayload;
import com.garvozo.eventstream.EventResult;
import com.garvozo.eventstream.EventResult.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.IntStream;

/**
 * Internal event to be processed by an {@link Stage}.
 */
public sealed interface StageEvent permits StageEvent.Submit,
                                           StageEvent.Shutdown {

    /**
     * A future representing the completion of this event.
     *
     * @return a {@link CompletableFuture} that completes when processing of this event is completed.
     */
    CompletableFuture<EventResult> future();

    void complete(EventResult result);

    /**
     * Blocks until the future completes; if it completed exceptionally, join throws a
     * CompletionException instead of returning a result.
     */
    default EventResult getResult() {
        return future().join();
    }

    /**
     * Returns count events whose results roll up into this event's future; a count of 1 returns
     * this event itself.
     */
    List<StageEvent> split(int count);

    /**
     * Used only after every listed future has completed, so each join returns at once. Example:
     * results [handled, error, aborted] give the error, the first match in list order; three
     * handled results give a fresh handled result.
     */
    private static Function<Void, CompletableFuture<EventResult>> joinFutures(
        List<CompletableFuture<EventResult>> futures
    ) {
        return aVoid -> {
            EventResult result = futures.stream()
                .filter(future -> future.join().status() == Status.ERROR || future.join().status() == Status.ABORTED)
                .map(CompletableFuture::join)
                .findFirst()
                .orElse(EventResult.handled("handler"));

            return CompletableFuture.completedFuture(result);
        };
    }

    /**
     * count is the number of submits merged into this one, and isSingle reads it rather than the
     * payload list size.
     */
    public record Submit(
        List<EventPayload> events,
        long createTimeNanos,
        int count,
        CompletableFuture<EventResult> future
    ) implements StageEvent {

        /**
         * Each factory builds an event with count 1; the Object overloads wrap data with
         * EventPayload.from and stamp the current nanoTime.
         */
        public static Submit create(EventPayload data, long createTimeNanos) {
            return new Submit(List.of(data), createTimeNanos, 1, new CompletableFuture<>());
        }

        public static Submit create(Object data) {
            return new Submit(List.of(EventPayload.from(data)), System.nanoTime(), 1, new CompletableFuture<>());
        }

        /**
         * All payloads share one future and count stays 1, so isSingle is true even when several
         * payloads are carried.
         */
        public static Submit createMultiple(List<Object> data) {
            return new Submit(data.stream().map(EventPayload::from).toList(), System.nanoTime(), 1, new CompletableFuture<>());
        }

        public static Submit create(Object data, CompletableFuture<EventResult> future) {
            return new Submit(List.of(EventPayload.from(data)), System.nanoTime(), 1, future);
        }

        /**
         * Example: merging A with 2 payloads and B with 1 gives 3 payloads, count 2 and a new
         * future whose completion with result R completes both A and B with R; the merged
         * createTimeNanos is 0.
         */
        public static Submit combine(List<Submit> submits) {
            var events = new ArrayList<EventPayload>();
            var futures = new ArrayList<CompletableFuture<EventResult>>();

            for (var submit : submits) {
                events.addAll(submit.events);
                futures.add(submit.future);
            }

            var parentFuture = new CompletableFuture<EventResult>();
            // Registered before the merged event is returned, so whoever completes it completes
            // every original future; an original already completed keeps its first value, because
            // complete has no effect on a finished future.
            parentFuture.whenComplete((result, error) -> {
                EventResult eventResult = error == null ? result : EventResult.error("", error);
                futures.forEach(f -> f.complete(eventResult));
            });
            return new Submit(events, 0, submits.size(), parentFuture);
        }

        public boolean isSingle() {
            return count == 1;
        }

        /**
         * Throws IndexOutOfBoundsException if the payload list is empty, for example after
         * combining an empty list.
         */
        public EventPayload firstEvent() {
            return events.get(0);
        }

        @Override
        public void complete(EventResult result) {
            future.complete(result);
        }

        @Override
        public List<StageEvent> split(int count) {
            if (count == 1) {
                return List.of(this);
            }

            var splitFutures = IntStream.range(0, count)
                .mapToObj(i -> new CompletableFuture<EventResult>())
                .toList();

            // The error branch runs when any copy's future completed exceptionally and turns that
            // into an error result for the parent.
            CompletableFuture.allOf(splitFutures.toArray(CompletableFuture[]::new))
                .whenComplete((aVoid, error) -> {
                    if (error == null) {
                        EventResult result = joinFutures(splitFutures).apply(aVoid).join();
                        future.complete(result);
                    } else {
                        future.complete(EventResult.error("", error));
                    }
                });

            // Every copy shares the same payload list and creation time; only the future differs.
            return splitFutures.stream()
                .<StageEvent>map(newFuture -> new Submit(events, createTimeNanos, events().size(), newFuture))
                .toList();
        }

        /**
         * Keeps the original future and creation time, so completing the updated event still
         * completes the caller's future; only the payloads are replaced.
         */
        public Submit updateData(EventPayload event) {
            return new Submit(List.of(event), createTimeNanos, 1, future);
        }

    }

    /**
     * The last message sent to the stage.
     *
     * @param future the result of this stage processing the shutdown event.
     */
    public record Shutdown(
        CompletableFuture<EventResult> future
    ) implements StageEvent {

        public static Shutdown create() {
            return new Shutdown(new CompletableFuture<>());
        }

        @Override
        public void complete(EventResult result) {
            future.complete(result);
        }

        @Override
        public List<StageEvent> split(int count) {
            if (count == 1) {
                return List.of(this);
            }

            // Mirrors Submit.split: the original shutdown completes only after every copy has been
            // completed.
            var splitFutures = IntStream.range(0, count)
                .mapToObj(i -> new CompletableFuture<EventResult>())
                .toList();

            CompletableFuture.allOf(splitFutures.toArray(CompletableFuture[]::new))
                .whenComplete((aVoid, error) -> {
                    if (error == null) {
                        EventResult result = joinFutures(splitFutures).apply(aVoid).join();
                        future.complete(result);
                    } else {
                        future.complete(EventResult.error("handler", error));
                    }
                });

            return splitFutures.stream()
                .<StageEvent>map(Shutdown::new)
                .toList();
        }
    }

}
