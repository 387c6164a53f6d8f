// Stand-in for the host platform's ResourceCollectionLifecycle: receives one project's resources at
// startup and shutdown, and its created, modified and deleted resources in between.
package com.garvozo.ignition.gateway.resourcecollection;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;

import java.util.List;

public abstract class ResourceCollectionLifecycle {

    protected ResourceCollectionLifecycle(RuntimeResourceCollection collection) {
    }

    protected abstract void onStartup(List<Resource> resources);

    protected abstract void onShutdown(List<ResourceId> resourceIds);

    protected abstract void onResourcesCreated(List<Resource> resources);

    protected abstract void onResourcesModified(List<Resource> resources);

    protected abstract void onResourcesDeleted(List<ResourceId> resourceIds);
}
