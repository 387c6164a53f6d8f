// Stand-in for the host platform's ProjectsRpc: the gateway's projects, as the designer sees them.
package com.garvozo.ignition.common.project;

import java.util.List;

public interface ProjectsRpc {

    List<ProjectInfo> getProjectInfos();

    record ProjectInfo(String name) {
    }
}
