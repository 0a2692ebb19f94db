/*
 * Passes location requests from the app core to the first registered module that implements
 * ILocationModule, and returns neutral defaults (false, "0" or nothing) when no module does. The
 * iLocationModule getter scans ModuleRegistry again on every call, so no module reference is kept
 * and a module registered later is found on the next call. Other answers come from CacheManager
 * instead: the permission status and update flag from system data, and the current location from
 * the "CurrentLocation" entry. The register methods add JsonData-backed listeners to EventManager
 * under fixed event names.
 */
package app.location

import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.GeolocationPermissions
import androidx.fragment.app.Fragment
import app.bridge.ModuleRegistry
import app.data.DataManager as CacheManager
import app.data.JsonData
import com.pdi.common.event.EventManager
import com.pdi.common.module.ILocationModule

object CoreLocationManager {
    // Get ILocationModule dynamically from ModuleRegistry
    private val iLocationModule: ILocationModule?
        get() {
            // Iterate through all registered modules to find one implementing ILocationModule
            for (module in ModuleRegistry.getRegisteredModules()) {
                // Registry order decides which module wins: if several implement ILocationModule,
                // the first one found is used.
                if (module is ILocationModule) {
                    return module
                }
            }
            
            // If no ILocationModule found, log an error and return null
            Log.e(TAG, "getCurrentLocation() requested but ILocationModule was not implemented by any library")
            // Each lookup that finds no module writes this error again, so every call to a method
            // below logs once when no location module exists.
            return null
        }

    @JvmStatic
    fun Fragment.requestLocationPermission(locationSettingsTurnedOffMessage: String) {
        // Calls the overload with permissionRequestReason left at its default of null.
        requestPermissionForFragment(locationSettingsTurnedOffMessage)
    }

    @JvmStatic
    fun Fragment.requestPermissionForFragment(locationSettingsTurnedOffMessage: String,
                                              permissionRequestReason: String? = null) {
        val module = iLocationModule
        module?.checkAndRequestLocationPermission(this, locationSettingsTurnedOffMessage, permissionRequestReason)
        // Core module just silently ignores if ILocationModule not implemented
    }

    @JvmStatic
    fun isLocationRequested(context: Context): Boolean {
        val module = iLocationModule
        return module?.checkRequestedLocation(context) ?: false
    }

    @JvmStatic
    fun requestCurrentLocation() {
        val module = iLocationModule
        module?.getCurrentLocation()
        // Core module just silently ignores if ILocationModule not implemented
    }

    @JvmStatic
    fun getLocation(mContext: Context): String {
        val module = iLocationModule
        // "0" is what callers get when no module can answer.
        return module?.isLocation(mContext) ?: "0"
    }

    @JvmStatic
    fun isLocationPrecise(mContext: Context): Boolean {
        val module = iLocationModule
        return module?.isLocationPrecise(mContext) ?: false
    }

    @JvmStatic
    fun isLocationSettingsEnabled(mContext: Context): Boolean {
        val module = iLocationModule
        return module?.isLocationSettingsEnabled(mContext) ?: false
    }

    @JvmStatic
    fun Activity.onShowGeolocationPermissionsPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        // Check if permission is already granted using CacheManager
        val permissionStatus = CacheManager.getInstance()
            .getSystemDataWithNow()
            .getStringOrEmpty("locationPermissionStatus")

        // The comparison ignores case, so "TRUE" also counts as granted. An empty or missing
        // status, or any other text, goes to the request path.
        val isPermissionGranted = "true".equals(permissionStatus, ignoreCase = true)

        if (isPermissionGranted) {
            // Permission already granted
            callback.invoke(origin, true, false)
        } else {
            // The listener is added to "LocationPermissionAvailable" before the permission request
            // below starts.
            val callbackListener = GeolocationCallbackListener(origin, callback)

            // Register callback for future permission results
            EventManager.addEventTask("LocationPermissionAvailable", callbackListener)

            // Get messages from cache
            val messages = CacheManager.getInstance()
                .getData("SettingsData")
            // This is null when there is no "SettingsData" entry.
            val permissionRequestReason = messages?.getStringOrEmpty("locationsAccessAlreadyGrantedMessage")

            val settingsResponse = CacheManager.getInstance()
                .getData("SettingsData")

            // The fallback text is used only when "SettingsData" is absent. If the entry exists
            // but lacks the key, the value from getStringOrEmpty is passed on instead.
            val locationSettingsTurnedOffMessage =
                settingsResponse?.getStringOrEmpty("locationSettingsTurnedOffMessage")
                    ?: "Please turn on your locations"
            checkAndRequestPermission(locationSettingsTurnedOffMessage,permissionRequestReason)
        }
    }

    fun Activity.checkAndRequestPermission(locationSettingsTurnedOffMessage: String,
                                           permissionRequestReason: String?) {
        val module = iLocationModule
        module?.checkAndRequestLocationPermission(this, locationSettingsTurnedOffMessage, permissionRequestReason)
    }

    fun hasCurrentLocation(): Boolean {
        // Use CacheManager to check if current location exists
        val currentLocation = CacheManager.getInstance()
            .getData("CurrentLocation")
        // Both coordinates must be present. An entry with only "latitude" counts as no location.
        return currentLocation != null && currentLocation.hasKey("latitude") && currentLocation.hasKey("longitude")
    }

    val isLocationPermissionStatusSet: Boolean
        get() {
            val permissionStatus = CacheManager.getInstance()
                .getSystemDataWithNow()
                .getStringOrEmpty("locationPermissionStatus")

            // Any non-empty value counts as set, including "false", so this only tells whether a
            // status was ever recorded.
            return permissionStatus.isNotEmpty()
        }

    fun shouldShowRequestPermissionRationale(activity: Activity?): Boolean {
        val module = iLocationModule
        return module?.shouldShowRequestPermissionRationaleDefault(activity) ?: false
    }

    fun shouldUpdateCurrentLocation(): Boolean {
        // Use CacheManager to get the flag from system data
        return CacheManager.getInstance()
            .getSystemDataWithNow()
            .getBooleanOrDefault("SHOULD_UPDATE_CURRENT_LOCATION", false)
    }

    fun registerCurrentLocationListener(actionData: JsonData) {
        EventManager.addEventTask("CurrentLocationAvailable", CurrentLocationListener(actionData))
    }

    fun registerLocationPermissionListener(actionData: JsonData) {
        // Adds a CurrentLocationListener for the permission event, the same listener type used for
        // "CurrentLocationAvailable".
        EventManager.addEventTask("LocationPermissionAvailable", CurrentLocationListener(actionData))
    }

    fun registerLocationRationaleListener(actionData: JsonData) {
        EventManager.addEventTask("LocationRationale", LocationRationaleListener(actionData))
    }

    fun registerLocationWaitListener(actionData: JsonData) {
        EventManager.addEventTask("LocationWait", LocationWaitListener(actionData))
    }

    private const val TAG = "CoreLocationManager"
}
