// Stand-in for the host platform's SaveContext: the save of a project that hooks are told about.
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.designer.project.DesignableProject;

public record SaveContext(DesignableProject project) {
}
