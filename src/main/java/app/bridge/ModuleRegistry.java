/*
 * Holds three static shared HashSets of modules that other code looks up. AppUtilities scans the
 * permission set for a background location module and calls clearDataOnOnboarding on each
 * onboarding module. The getters return the sets themselves, not copies, and iteration order is
 * not fixed.
 */
package app.bridge;

import com.pdi.common.action.IActionHandler;
import com.pdi.common.module.IPermissionModule;
import com.pdi.common.module.Module;

import java.util.HashSet;

public abstract class ModuleRegistry {

    public final static HashSet<IActionHandler> registeredModules = new HashSet<>();
    public final static HashSet<IPermissionModule> permissionModules = new HashSet<>();
    public final static HashSet<Module> onboardingModules = new HashSet<>();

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
