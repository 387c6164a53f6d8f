// Stand-in for the host platform's DesignableProject: the project open in the designer, its
// resources held in memory. It tracks which resources changed since they were loaded or saved
// and when each was last modified (a loaded one when its files were), and tells listeners of every
// created or modified resource. Every resource is the project's own (the stand-in has no project
// inheritance).
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceNamingException;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public class DesignableProject {

    /**
     * A path component: no surrounding spaces and none of the characters file systems refuse.
     */
    private static final Pattern NAME = Pattern.compile("[^\\s\\\\/:*?\"<>|](?:[^\\\\/:*?\"<>|]*[^\\s\\\\/:*?\"<>|])?");

    private final String name;
    private final Map<ResourcePath, Resource> resources = new LinkedHashMap<>();
    private final Set<ResourcePath> changed = new HashSet<>();
    private final Map<ResourcePath, Instant> lastModified = new HashMap<>();
    private final List<Consumer<Resource>> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param loaded when the loaded resources' files were last modified, by path
     */
    public DesignableProject(String name, Collection<Resource> resources, Map<ResourcePath, Instant> loaded) {
        this.name = name;
        resources.forEach(resource -> this.resources.put(resource.getResourcePath(), resource));
        lastModified.putAll(loaded);
    }

    public String getName() {
        return name;
    }

    public synchronized Optional<Resource> getResource(ResourcePath path) {
        return Optional.ofNullable(resources.get(path));
    }

    public synchronized List<Resource> getResources(ResourceType type) {
        return resources.values().stream().filter(resource -> type.equals(resource.getResourceType())).toList();
    }

    /**
     * @throws ResourceNamingException when a path component is not a valid name, or the path is
     *                                 taken
     */
    public void createResource(Resource resource) throws ResourceNamingException {
        ResourcePath path = resource.getResourcePath();
        for (String component : path.getFolderPath().split("/", -1)) {
            if (!NAME.matcher(component).matches()) {
                throw new ResourceNamingException("'%s' is not a valid resource name.".formatted(component));
            }
        }
        synchronized (this) {
            if (resources.containsKey(path)) {
                throw new ResourceNamingException("A resource named '%s' already exists.".formatted(path.getFolderPath()));
            }
            store(resource);
        }
        listeners.forEach(listener -> listener.accept(resource));
    }

    /**
     * Replaces the resource at its path; a resource whose data is unchanged changes nothing.
     */
    public void modifyResource(Resource resource) {
        synchronized (this) {
            Resource old = resources.get(resource.getResourcePath());
            if (old != null && old.getData().equals(resource.getData())) {
                return;
            }
            store(resource);
        }
        listeners.forEach(listener -> listener.accept(resource));
    }

    private void store(Resource resource) {
        resources.put(resource.getResourcePath(), resource);
        changed.add(resource.getResourcePath());
        lastModified.put(resource.getResourcePath(), Instant.now());
    }

    /**
     * Whether the resource was created or modified since the project was loaded or last saved.
     */
    public synchronized boolean isChanged(ResourcePath path) {
        return changed.contains(path);
    }

    /**
     * The resource was saved: it counts as changed again only when next created or modified.
     */
    public synchronized void markSaved(ResourcePath path) {
        changed.remove(path);
    }

    public synchronized boolean isLocal(ResourcePath path) {
        return resources.containsKey(path);
    }

    /**
     * When the resource was last created or modified here, or else when its loaded files were; empty
     * for a loaded folder.
     */
    public synchronized Optional<Instant> getLastModified(ResourcePath path) {
        return Optional.ofNullable(lastModified.get(path));
    }

    /**
     * Told of each resource created or modified.
     */
    public void addResourceListener(Consumer<Resource> listener) {
        listeners.add(listener);
    }
}
