/*
 * Starts a GatewayHost on a given projects folder with the event stream module's hook, and gives
 * tests file and polling helpers. Streams live at project/moduleId/typeId/path/config.json. Tests
 * write or delete that folder and then call awaitState or await, which poll every 50 ms for up to
 * 15 seconds. close shuts the host down, so instances are used in try-with-resources.
 */
package com.garvozo.eventstream.gateway;

import com.garvozo.eventstream.EventStreamModule;
import com.garvozo.eventstream.EventStreamResource;
import com.garvozo.eventstream.EventStreamState;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.gateway.host.GatewayHost;
import com.garvozo.metro.api.ServerId;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The gateway as the program starts it: the host stand-in running the module's hook on a projects
 * folder of the test's own.
 */
public class GatewayTestSupport implements AutoCloseable {

    public final Path projects;
    public final GatewayHost host;
    /**
     * Kept as a field so tests can call the module's hook directly, as the license change test
     * does.
     */
    public final EventStreamGatewayHook hook = new EventStreamGatewayHook();

    public GatewayTestSupport(Path projects) throws Exception {
        this.projects = projects;
        // Set before the host is built; port 0 lets the system choose a free port, so hosts in
        // different tests do not collide on a fixed port.
        System.setProperty("gateway.http.port", "0");
        host = new GatewayHost(projects, ServerId.fromString("gateway"));
        host.start(EventStreamModule.MODULE_ID, hook);
    }

    public EventStreamManager manager() {
        // Looked up from the host on each call, not cached.
        return EventStreamManager.get(host);
    }

    /**
     * For project "demo" and path "folder/off", this gives
     * projects/demo/<moduleId>/<typeId>/folder/off.
     */
    public static Path folder(Path projects, String project, String path) {
        return projects.resolve(project).resolve(EventStreamResource.TYPE.moduleId())
            .resolve(EventStreamResource.TYPE.typeId()).resolve(path);
    }

    /**
     * Writes the stream's config.json as the designer saves it.
     */
    public static void writeStream(Path projects, String project, String path, EventStreamConfig config) throws IOException {
        // The config goes through EventStreamResource.configToResource, so the file holds the same
        // JSON the module itself produces; orElseThrow fails if no config.json data was built.
        var builder = com.garvozo.ignition.common.resourcecollection.Resource.newBuilder()
            .setResourcePath(new ResourcePath(EventStreamResource.TYPE, path));
        EventStreamResource.configToResource(builder, config);
        var dir = folder(projects, project, path);
        Files.createDirectories(dir);
        Files.write(dir.resolve("config.json"), builder.build().getData("config.json").orElseThrow().getBytes());
    }

    public static void writeText(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    /**
     * Deleting in reverse sorted order removes children before their parent, since Files.delete
     * fails on a non-empty directory.
     */
    public static void deleteFolder(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }

    public void awaitState(String project, String path, EventStreamState state) {
        // The "was" part of the message is formatted once, before waiting starts, so it shows the
        // state at the call.
        await(() -> state == manager().getState(project, path),
            "%s/%s to be %s, was %s".formatted(project, path, state, manager().getState(project, path)));
    }

    public static void await(BooleanSupplier condition, String what) {
        // The deadline uses nanoTime, which is unaffected by wall-clock changes.
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    @Override
    public void close() throws Exception {
        host.close();
    }
}
