package app.bridge;

import java.util.HashSet;

public abstract class ModuleRegistry {

    /**
     * Process-wide sets returned as they are, so callers add to them directly. AppUtilities casts
     * their elements to IPermissionModule and Module.
     */
    private final static HashSet registeredModules = new HashSet();
    private final static HashSet permissionModules = new HashSet();
    private final static HashSet onboardingModules = new HashSet();

    public static final HashSet getRegisteredModules() {
        return registeredModules;
    }

    public static final HashSet getPermissionModules() {
        return permissionModules;
    }

    public static final HashSet getOnboardingModules() {
        return onboardingModules;
    }
}
