/*
 * Checks EventStreamStateTracker against a stub gateway and hand-fired pushes. Pushes fires
 * payloads through EventStreamPushReceiver. NOW runs the tracker's first read at once on the test
 * thread, and gatewayIn answers that read. From the expected lists: a new listener gets the
 * current state straight away, a push for the same stream (matched regardless of case) is passed
 * on only when its state changes, and nothing arrives after dispose. The last test checks that a
 * push still reaches every listener of its stream when another listener registers during delivery.
 */
package com.garvozo.eventstream.designer.ui.viewmodel.statetracker;

import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.designer.EventStreamPushReceiver;
import com.garvozo.eventstream.rpc.EventStreamPushMessagePayload;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.ignition.designer.mvvm.ViewModelSwingWorkerExecutor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * How the state tracker of one stream follows the gateway: the state read at its start, then the
 * gateway's status pushes for that stream.
 */
class EventStreamStateTrackerTest {

    /**
     * The gateway's pushes, delivered as EventStreamPushReceiver hands them on.
     */
    static class Pushes extends EventStreamPushReceiver {
        /**
         * Wraps the state in a payload with an empty list and hands it to the receiver's
         * listeners.
         */
        void push(String project, String path, EventStreamState state) {
            fireOnStateChanged(new EventStreamPushMessagePayload(project, path, state, List.of()));
        }
    }

    /**
     * Runs the work at once, on the calling thread.
     */
    static final ViewModelSwingWorkerExecutor NOW = new ViewModelSwingWorkerExecutor() {
        // Passes the result or the exception to done on the calling thread, so create has its
        // first state before it returns. The returned canceller does nothing.
        @Override
        public <T> BiConsumer<Boolean, Boolean> execute(Callable<T> work, BiConsumer<T, Exception> done) {
            try {
                done.accept(work.call(), null);
            } catch (Exception ex) {
                done.accept(null, ex);
            }
            return (interrupt, discard) -> {
            };
        }
    };

    /**
     * A gateway whose getState answers with the given state, or fails when it is null.
     */
    static EventStreamRpc gatewayIn(EventStreamState state) {
        // Answers every call on the proxy, but asserts that only getState is called, with project
        // "demo" and path "Lines/Speed". A null state makes the read throw.
        return (EventStreamRpc) Proxy.newProxyInstance(EventStreamRpc.class.getClassLoader(), new Class<?>[]{EventStreamRpc.class},
            (proxy, method, args) -> {
                assertEquals("getState", method.getName());
                assertEquals(List.of("demo", "Lines/Speed"), Arrays.asList(args));
                if (state == null) {
                    throw new IllegalStateException("gateway unreachable");
                }
                return state;
            });
    }

    @Test
    void startsFromTheGatewaysStateThenFollowsThePushesOfItsStreamUntilDisposed() {
        var pushes = new Pushes();
        // The first read returns RUNNING, so RUNNING is the state before any listener is added.
        var tracker = EventStreamStateTracker.create("demo", "Lines/Speed", pushes, gatewayIn(EventStreamState.RUNNING), NOW);
        var seen = new ArrayList<EventStreamState>();
        // The listener gets RUNNING at once, as the current state.
        tracker.addListener(event -> seen.add(event.state()));

        // RUNNING is the current state already, so no event fires.
        pushes.push("demo", "Lines/Speed", EventStreamState.RUNNING);
        // The project and path differ only in case and still match, so STOPPING is passed on.
        pushes.push("DEMO", "lines/speed", EventStreamState.STOPPING);
        // A different path is ignored.
        pushes.push("demo", "Lines/Other", EventStreamState.FAULTED);
        pushes.push("demo", "Lines/Speed", EventStreamState.STOPPED);
        // A second STOPPED is not a change and is dropped.
        pushes.push("demo", "Lines/Speed", EventStreamState.STOPPED);
        pushes.push("demo", "Lines/Speed", EventStreamState.FAULTED);
        var late = new ArrayList<EventStreamState>();
        // A listener added late gets only the current FAULTED.
        tracker.addListener(event -> late.add(event.state()));
        tracker.dispose();
        // After dispose, no listener gets DISABLED.
        pushes.push("demo", "Lines/Speed", EventStreamState.DISABLED);

        assertEquals(List.of(EventStreamState.RUNNING, EventStreamState.STOPPING, EventStreamState.STOPPED, EventStreamState.FAULTED), seen);
        assertEquals(List.of(EventStreamState.FAULTED), late);
    }

    @Test
    void aFailedFirstReadLeavesTheStateUnknownUntilAPushArrives() {
        var pushes = new Pushes();
        var tracker = EventStreamStateTracker.create("demo", "Lines/Speed", pushes, gatewayIn(null), NOW);
        var seen = new ArrayList<EventStreamState>();
        tracker.addListener(event -> seen.add(event.state()));

        pushes.push("demo", "Lines/Speed", EventStreamState.DISABLED);

        // Arrays.asList is used because List.of rejects null. The failed read gives a null current
        // state, which the listener gets before the push.
        assertEquals(Arrays.asList(null, EventStreamState.DISABLED), seen);
    }

    @Test
    void aPushReachesEachListenerOfItsStreamWhileAnotherRegisters() throws Exception {
        var pushes = new Pushes();
        // A copy-on-write list is used because the listeners add to it on the virtual thread while
        // the test thread reads it.
        var seen = new CopyOnWriteArrayList<EventStreamState>();
        var delivering = new CompletableFuture<Void>();
        var registered = new CompletableFuture<Void>();
        // The first listener signals that delivery has begun, then blocks until the third listener
        // has registered.
        pushes.registerListener("demo", "Lines/Speed", state -> {
            delivering.complete(null);
            registered.join();
            seen.add(state);
        });
        pushes.registerListener("demo", "Lines/Speed", seen::add);
        // The push runs on its own thread so the test thread can register a listener while
        // delivery is held inside the first listener.
        var push = Thread.ofVirtual().start(() -> pushes.push("demo", "Lines/Speed", EventStreamState.RUNNING));
        delivering.join();
        // Registers while the push is mid-delivery, before the second listener has run.
        pushes.registerListener("demo", "Lines/Speed", state -> {
        });
        registered.complete(null);
        push.join();
        // Both listeners that were there before the push get RUNNING; the one registered during
        // delivery adds nothing.
        assertEquals(List.of(EventStreamState.RUNNING, EventStreamState.RUNNING), seen);
    }
}
