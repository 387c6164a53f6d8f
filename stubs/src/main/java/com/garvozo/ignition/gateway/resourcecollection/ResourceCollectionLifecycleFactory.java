// Stand-in for the host platform's ResourceCollectionLifecycleFactory: creates one lifecycle per
// project and hands it the project's resources that pass the factory's filter.
package com.garvozo.ignition.gateway.resourcecollection;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.gateway.project.ProjectManager;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ResourceCollectionLifecycleFactory<T extends ResourceCollectionLifecycle> {

    private final ProjectManager projectManager;
    private final Map<String, T> lifecycles = new LinkedHashMap<>();
    private final Map<String, Set<ResourceId>> resourceIds = new LinkedHashMap<>();
    private final ProjectManager.ProjectListener listener = this::projectChanged;

    protected ResourceCollectionLifecycleFactory(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    public abstract T createLifecycle(RuntimeResourceCollection collection);

    protected abstract ResourceFilter getResourceFilter();

    public synchronized void startup() {
        projectManager.addProjectListener(listener);
        for (RuntimeResourceCollection project : projectManager.getProjects()) {
            var resources = filter(project.getResources());
            lifecycleFor(project).onStartup(resources);
            resources.forEach(r -> resourceIds.get(project.getName()).add(r.getResourceId()));
        }
    }

    public synchronized void shutdown() {
        projectManager.removeProjectListener(listener);
        lifecycles.forEach((project, lifecycle) -> lifecycle.onShutdown(List.copyOf(resourceIds.get(project))));
        lifecycles.clear();
        resourceIds.clear();
    }

    private synchronized void projectChanged(String project, List<Resource> created, List<Resource> modified, List<ResourceId> deleted) {
        var lifecycle = lifecycles.get(project);
        if (lifecycle == null) {
            lifecycle = lifecycleFor(new RuntimeResourceCollection(project, List.of()));
            lifecycle.onStartup(List.of());
        }
        var ids = resourceIds.get(project);
        var deletedIds = deleted.stream().filter(getResourceFilter()::matches).toList();
        if (!deletedIds.isEmpty()) {
            deletedIds.forEach(ids::remove);
            lifecycle.onResourcesDeleted(deletedIds);
        }
        if (!filter(created).isEmpty()) {
            filter(created).forEach(r -> ids.add(r.getResourceId()));
            lifecycle.onResourcesCreated(filter(created));
        }
        if (!filter(modified).isEmpty()) {
            lifecycle.onResourcesModified(filter(modified));
        }
    }

    private T lifecycleFor(RuntimeResourceCollection project) {
        T lifecycle = createLifecycle(project);
        lifecycles.put(project.getName(), lifecycle);
        resourceIds.put(project.getName(), new LinkedHashSet<>());
        return lifecycle;
    }

    private List<Resource> filter(List<Resource> resources) {
        return resources.stream().filter(getResourceFilter()::matches).toList();
    }
}
