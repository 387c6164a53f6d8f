/*
 * Starts a gateway host and a designer host in the test's process on a projects folder the caller
 * gives. The gateway gets the module's gateway hook, and then the designer gets the module's
 * designer hook and opens the workspace that it shows first. Static helpers write and read stream
 * configs directly as config.json files, run work on the Swing event thread and rethrow its
 * exceptions, poll a condition on that thread against a 15 second deadline, and search a component
 * tree. The constructor must finish before tests touch designer, hook or workspace, and close
 * shuts the designer down on the event thread.
 */
package com.garvozo.eventstream.designer;

import com.garvozo.eventstream.EventStreamModule;
import com.garvozo.eventstream.EventStreamResource;
import com.garvozo.eventstream.config.EventStreamConfig;
import com.garvozo.eventstream.designer.workspace.EventStreamWorkspace;
import com.garvozo.eventstream.gateway.EventStreamGatewayHook;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.host.DesignerHost;
import com.garvozo.ignition.gateway.host.GatewayHost;
import com.garvozo.metro.api.ServerId;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * The designer as its start runs it, without its window: the gateway on a projects folder of the
 * test's own and the designer host with the module's hook on one of its projects.
 */
class DesignerTestSupport implements AutoCloseable {

    final Path projects;
    final DesignerHost designer;
    final EventStreamDesignerHook hook = new EventStreamDesignerHook();
    final EventStreamWorkspace workspace;

    DesignerTestSupport(Path projects, String project) throws Exception {
        this.projects = projects;
        // A system property outlives this instance, so every later instance in the same JVM sees
        // it as well; it is set before the gateway host is built so the gateway can read it when
        // it starts.
        System.setProperty("gateway.http.port", "0");
        var gateway = new GatewayHost(projects, ServerId.fromString("gateway"));
        // The gateway must be started first because the designer host is built on it.
        gateway.start(EventStreamModule.MODULE_ID, new EventStreamGatewayHook());
        designer = new DesignerHost(gateway, project);
        // The designer's start creates Swing components, so it runs on the event thread and this
        // constructor blocks until it has finished.
        onEdt(() -> {
            designer.start(EventStreamModule.MODULE_ID, hook);
            return null;
        });
        // The cast assumes the designer's first workspace is the event stream workspace; any other
        // component there throws ClassCastException.
        workspace = (EventStreamWorkspace) designer.getWorkspaces().getComponentAt(0);
    }

    static ResourcePath path(String path) {
        return new ResourcePath(EventStreamResource.TYPE, path);
    }

    /**
     * For example, project "demo" and path "Tags" give projects/demo/<module id>/<type
     * id>/Tags/config.json.
     */
    static Path configFile(Path projects, String project, String path) {
        return projects.resolve(project).resolve(EventStreamResource.TYPE.moduleId())
            .resolve(EventStreamResource.TYPE.typeId()).resolve(path).resolve("config.json");
    }

    /**
     * Building the file through the resource builder makes its content match what
     * EventStreamResource produces; missing folders are created and an existing file is
     * overwritten.
     */
    static void writeStream(Path projects, String project, String path, EventStreamConfig config) throws IOException {
        var builder = Resource.newBuilder().setResourcePath(path(path));
        EventStreamResource.configToResource(builder, config);
        Path file = configFile(projects, project, path);
        Files.createDirectories(file.getParent());
        Files.write(file, builder.build().getData("config.json").orElseThrow().getBytes());
    }

    static EventStreamConfig readStream(Path projects, String project, String path) throws IOException {
        return EventStreamResource.GSON.fromJson(Files.readString(configFile(projects, project, path)), EventStreamConfig.class);
    }

    /**
     * invokeAndWait blocks until the task has run. An exception the task throws, checked or not,
     * is kept and rethrown on the calling thread rather than being wrapped. This must not be
     * called from the event thread itself, where invokeAndWait throws an Error.
     */
    static <T> T onEdt(Callable<T> task) throws Exception {
        var result = new AtomicReference<T>();
        var error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /**
     * Waits for the condition, checked on the event thread.
     */
    static void await(BooleanSupplier condition, String what) throws Exception {
        // The condition is checked before the deadline, so a condition that already holds returns
        // at once. Otherwise it is checked about every 50 ms, and the first failed check after 15
        // seconds throws.
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!onEdt(condition::getAsBoolean)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * The components of the type within the container, in depth-first order.
     */
    static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A child is added before the children beneath it, so a panel inside a panel comes after
        // its parent in the list.
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container inner) {
                found.addAll(find(inner, type));
            }
        }
        return found;
    }

    @Override
    public void close() throws Exception {
        onEdt(() -> {
            designer.close();
            return null;
        });
    }
}
