// Stand-in for the host platform's ProjectManager: projects read from a folder. Each project is a
// sub-folder; a resource of type module/type at path a/b is the folder
// <projects>/<project>/<module>/<type>/a/b, its files are its data, and a folder with no files is a
// folder resource. The folder is scanned again every second, and changes reach the listeners as
// created, modified and deleted resources.
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class ProjectManager {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build(ProjectManager.class);

    public interface ProjectListener {
        void projectChanged(String project, List<Resource> created, List<Resource> modified, List<ResourceId> deleted);
    }

    private final Path folder;
    private final List<ProjectListener> listeners = new CopyOnWriteArrayList<>();
    private Map<ResourceId, Resource> known = Map.of();
    private ScheduledExecutorService scanner;

    public ProjectManager(Path folder) {
        this.folder = folder;
    }

    public Path getFolder() {
        return folder;
    }

    public synchronized List<String> getProjectNames() {
        try (Stream<Path> projects = Files.list(folder)) {
            return projects.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().toList();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public synchronized List<RuntimeResourceCollection> getProjects() {
        known = scan();
        Map<String, List<Resource>> byProject = new TreeMap<>();
        getProjectNames().forEach(name -> byProject.put(name, new ArrayList<>()));
        known.values().forEach(r -> byProject.computeIfAbsent(r.getCollectionName(), k -> new ArrayList<>()).add(r));
        return byProject.entrySet().stream().map(e -> new RuntimeResourceCollection(e.getKey(), e.getValue())).toList();
    }

    public void addProjectListener(ProjectListener listener) {
        listeners.add(listener);
        synchronized (this) {
            if (scanner == null) {
                known = scan();
                scanner = Executors.newSingleThreadScheduledExecutor(r -> {
                    var thread = new Thread(r, "project-scanner");
                    thread.setDaemon(true);
                    return thread;
                });
                scanner.scheduleWithFixedDelay(this::rescan, 1, 1, TimeUnit.SECONDS);
            }
        }
    }

    public void removeProjectListener(ProjectListener listener) {
        listeners.remove(listener);
        synchronized (this) {
            if (listeners.isEmpty() && scanner != null) {
                scanner.shutdownNow();
                scanner = null;
            }
        }
    }

    /**
     * Writes the resource's data files into its folder, replacing the files it had.
     */
    public synchronized void writeResource(Resource resource) throws IOException {
        Path dir = resourceFolder(resource.getCollectionName(), resource.getResourcePath());
        Files.createDirectories(dir);
        for (var entry : resource.getData().entrySet()) {
            Files.write(dir.resolve(entry.getKey()), entry.getValue().getBytes());
        }
    }

    /**
     * When the resource's data files were last modified; empty for a folder.
     */
    public Optional<Instant> getLastModified(Resource resource) {
        Path dir = resourceFolder(resource.getCollectionName(), resource.getResourcePath());
        Optional<Instant> newest = Optional.empty();
        try {
            for (String file : resource.getData().keySet()) {
                Instant time = Files.getLastModifiedTime(dir.resolve(file)).toInstant();
                if (newest.isEmpty() || time.isAfter(newest.get())) {
                    newest = Optional.of(time);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return newest;
    }

    public Path resourceFolder(String project, ResourcePath path) {
        var type = path.getResourceType();
        var dir = folder.resolve(project).resolve(type.moduleId()).resolve(type.typeId());
        return path.isRoot() ? dir : dir.resolve(path.getFolderPath());
    }

    private void rescan() {
        try {
            Map<ResourceId, Resource> previous;
            Map<ResourceId, Resource> current;
            synchronized (this) {
                previous = known;
                current = scan();
                known = current;
            }
            Map<String, List<Resource>> created = new TreeMap<>();
            Map<String, List<Resource>> modified = new TreeMap<>();
            Map<String, List<ResourceId>> deleted = new TreeMap<>();
            current.forEach((id, resource) -> {
                var old = previous.get(id);
                if (old == null) {
                    created.computeIfAbsent(resource.getCollectionName(), k -> new ArrayList<>()).add(resource);
                } else if (!Objects.equals(old.getData(), resource.getData()) || old.isFolder() != resource.isFolder()) {
                    modified.computeIfAbsent(resource.getCollectionName(), k -> new ArrayList<>()).add(resource);
                }
            });
            previous.keySet().stream().filter(id -> !current.containsKey(id))
                .forEach(id -> deleted.computeIfAbsent(id.getResourceCollectionName(), k -> new ArrayList<>()).add(id));
            var projects = new java.util.TreeSet<String>();
            projects.addAll(created.keySet());
            projects.addAll(modified.keySet());
            projects.addAll(deleted.keySet());
            for (String project : projects) {
                for (ProjectListener listener : listeners) {
                    listener.projectChanged(project,
                        created.getOrDefault(project, List.of()),
                        modified.getOrDefault(project, List.of()),
                        deleted.getOrDefault(project, List.of()));
                }
            }
        } catch (RuntimeException ex) {
            LOG.error("Error scanning projects folder " + folder, ex);
        }
    }

    private Map<ResourceId, Resource> scan() {
        Map<ResourceId, Resource> resources = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        try {
            for (String project : getProjectNames()) {
                for (Path moduleDir : list(folder.resolve(project))) {
                    for (Path typeDir : list(moduleDir)) {
                        var type = new ResourceType(moduleDir.getFileName().toString(), typeDir.getFileName().toString());
                        scanFolder(project, new ResourcePath(type, ""), typeDir, resources);
                    }
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return resources;
    }

    private void scanFolder(String project, ResourcePath path, Path dir, Map<ResourceId, Resource> resources) throws IOException {
        var files = Arrays.stream(Objects.requireNonNull(dir.toFile().listFiles())).sorted().toList();
        // Every resource is given the same fixed application scope here, whatever its files hold,
        // where the host platform reads each resource's scope from the metadata stored with it.
        var builder = Resource.newBuilder()
            .setResourceCollectionName(project)
            .setResourcePath(path)
            .setApplicationScope(3);
        boolean hasData = false;
        for (var file : files) {
            if (file.isDirectory()) {
                scanFolder(project, path.getChild(file.getName()), file.toPath(), resources);
            } else {
                builder.putData(file.getName(), Files.readAllBytes(file.toPath()));
                hasData = true;
            }
        }
        if (!path.isRoot()) {
            var resource = builder.setFolder(!hasData).build();
            resources.put(resource.getResourceId(), resource);
        }
    }

    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> children = Files.list(dir)) {
            return children.filter(Files::isDirectory).sorted().toList();
        }
    }
}
