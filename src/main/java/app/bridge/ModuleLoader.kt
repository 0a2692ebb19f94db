package app.bridge

import android.content.Context
import com.pdi.common.action.IActionHandler
import com.pdi.common.event.EventManager
import com.pdi.common.module.IActionHandlerModule
import com.pdi.common.module.IInitModule
import com.pdi.common.module.IPermissionModule
import com.pdi.common.module.Module

abstract class ModuleLoader {
  companion object {
    suspend fun initModules(app: Context?) {

      // Modules are named as fully qualified classes in one comma-separated string, and empty
      // entries are dropped, so a trailing comma adds nothing.
      var modules = "com.pdi.common.CommonInit,com.pdi.permissionbackgroundlocation.PermissionBackgroundLocationInit,com.pdi.permissionactivityrecognition.PermissionActivityRecognitionInit,com.pdi.permissionlocation.PermissionLocationInit,com.pdi.notifications.PermissionNotificationInit,com.pdi.arity.ArityInit,com.pdi.foursquare.FoursquareInit,com.pdi.auth0.Auth0Init"
        .split(",")
        .filter{ it.isNotEmpty() }

      // Modules load in list order, so earlier modules are registered and initialised before later
      // ones.
      modules.forEach { className ->
        try {
          val clazz = Class.forName(className)
          // A missing class, a failing constructor or a class that is not a Module throws, and
          // only that name is skipped.
          val moduleInstance = clazz.newInstance() as Module

          // The module is recorded before its hooks run, so if init fails it still gets logout
          // clearing.
          ModuleRegistry.onboardingModules.add(moduleInstance)
          
          moduleInstance.writeModuleVersion()

          if (moduleInstance.hasInit()) {
            (moduleInstance as IInitModule).init(app)
          }

          if (moduleInstance.hasActionHandler()) {
            val module = moduleInstance as IActionHandlerModule
            // Handlers go into a HashSet, so a handler equal to one already stored is not added
            // again.
            ModuleRegistry.registeredModules.add(module.getActionHandler())
          }
          
          if (moduleInstance.isPermission()) {
            ModuleRegistry.permissionModules.add(moduleInstance as IPermissionModule)
          }
        } catch (e: Exception) {
          // ok to ignore this
        }
      }
      
      // The event fires once after the whole list, even if some modules failed.
      EventManager.executeEvent("OnModulesInit")
    }
    
    fun getActionHandlers() : HashSet<IActionHandler> {
      // Callers get the registry's own set, so any change they make alters the registry.
      return ModuleRegistry.registeredModules
    }
    
    fun getModules(): HashSet<IPermissionModule> {
      return ModuleRegistry.permissionModules
    }

    /**
     * Reset only clears module data; the registry sets keep their entries.
     */
    fun reset() = clearModulesData()

    fun clearModulesData() {
      ModuleRegistry.onboardingModules.forEach { x ->
        x.clearDataOnLogout()
      }
    }
  }
}
