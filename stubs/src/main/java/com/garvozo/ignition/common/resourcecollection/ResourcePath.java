// Stand-in for the host platform's ResourcePath: a resource type plus a slash-separated folder
// path inside it ("" is the type's root folder).
package com.garvozo.ignition.common.resourcecollection;

public record ResourcePath(ResourceType resourceType, String folderPath) {

    public ResourceType getResourceType() {
        return resourceType;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public ResourcePath getChild(String name) {
        return new ResourcePath(resourceType, folderPath.isEmpty() ? name : folderPath + "/" + name);
    }

    public ResourcePath getParent() {
        int slash = folderPath.lastIndexOf('/');
        return new ResourcePath(resourceType, slash < 0 ? "" : folderPath.substring(0, slash));
    }

    public String getName() {
        return folderPath.substring(folderPath.lastIndexOf('/') + 1);
    }

    public boolean isRoot() {
        return folderPath.isEmpty();
    }

    @Override
    public String toString() {
        return resourceType.moduleId() + "/" + resourceType.typeId() + "/" + folderPath;
    }
}
