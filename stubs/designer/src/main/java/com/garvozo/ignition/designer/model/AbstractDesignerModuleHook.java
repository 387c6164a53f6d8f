// Stand-in for the host platform's AbstractDesignerModuleHook: a module's entry point in the
// designer. The designer calls startup once, notifyProjectSaveStart before each save of the
// project, and shutdown when it closes; each does nothing unless the module overrides it.
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.licensing.LicenseState;

public abstract class AbstractDesignerModuleHook {

    public void startup(DesignerContext context, LicenseState activationState) throws Exception {
    }

    public void notifyProjectSaveStart(SaveContext save) throws Exception {
    }

    public void shutdown() {
    }
}
