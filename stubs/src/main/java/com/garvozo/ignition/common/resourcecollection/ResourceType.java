// Stand-in for the host platform's ResourceType: the module id and type id that name a kind of
// project resource; a resource of this type lives under "moduleId/typeId" in a project.
package com.garvozo.ignition.common.resourcecollection;

public record ResourceType(String moduleId, String typeId) {
}
