package com.pdi.common.module;

import com.pdi.common.CommonInit;

/**
 * Base of every module the app loads by class name. What a module offers follows from the module
 * interfaces it implements.
 */
public abstract class Module {
    /**
     * Records the module's version in the system data as "&lt;ModuleName&gt;Version", when its
     * package declares one and the shared graph is set up.
     */
    public void writeModuleVersion() {
        Package pkg = getClass().getPackage();
        String version = pkg != null ? pkg.getImplementationVersion() : null;
        if (version == null) {
            return;
        }
        try {
            CommonInit.Companion.getDataManager().updateSystemData(getClass().getSimpleName() + "Version", version);
        } catch (RuntimeException e) {
            // no shared graph yet
        }
    }

    public boolean hasInit() {
        return this instanceof IInitModule;
    }

    public boolean hasActionHandler() {
        return this instanceof IActionHandlerModule;
    }

    public boolean isPermission() {
        return this instanceof IPermissionModule;
    }

    /** Drops the module's own data when the user logs out. */
    public void clearDataOnLogout() {
    }

    /** Drops the module's own data when an external onboarding starts. */
    public void clearDataOnOnboarding() {
    }
}
