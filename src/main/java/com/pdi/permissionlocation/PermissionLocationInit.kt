/*
 * Implements the location module as one object that is both the module and its own action handler.
 * After the loader calls init, the companion's locationHelper points at this instance, so static
 * callers reach it. The LOCATION_PERMISSION_TRIGGER action saves the request and registers for
 * location events; the answer comes later through onThisPermissionResult. That method updates the
 * stored permission state, fires the granted or denied events and, on a grant, stores a fix
 * through getCurrentLocation. Permission math is done by LocationPermissionManager, while state
 * writes are done by the app.permission.location extensions.
 */
package com.pdi.permissionlocation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.fragment.app.Fragment
import app.permission.location.checkLocationServicesEnabled
import app.permission.location.checkRequestedLocation2
import app.permission.location.notifyIfDefaultLocation
import app.permission.location.promptLocationIfNeeded
import app.permission.location.refreshLocationStatus
import app.permission.location.registerLocationEvents
import app.permission.location.requestLocationOnActivity
import app.permission.location.requestLocationOnFragment
import app.permission.location.saveRequestedPermission
import app.permission.location.setBackgroundPermissionGiven
import app.permission.location.setForegroundPermissionGiven
import app.permission.location.shouldShowLocationRationale
import app.permission.location.syncPermissionState
import app.permission.location.updateAuthorizationStatus
import com.pdi.common.CommonInit
import com.pdi.common.action.IActionHandler
import com.pdi.common.event.EventManager
import com.pdi.common.extensions.getMap
import com.pdi.common.extensions.getString
import com.pdi.common.module.IActionHandlerModule
import com.pdi.common.module.IInitModule
import com.pdi.common.module.ILocationModule
import com.pdi.common.module.IPermissionModule
import com.pdi.common.module.Module
import com.pdi.permissionlocation.permission.LocationPermissionManager

/**
 * The location module: asks for the location permission, keeps its state in the system data,
 * runs the "LOCATION_PERMISSION_TRIGGER" action and stores the current location in
 * "CurrentLocation", firing "CurrentLocationAvailable".
 */
class PermissionLocationInit : Module(), IInitModule, IActionHandlerModule, IPermissionModule, ILocationModule,
    IActionHandler {

    /**
     * locationHelper starts as a fresh, un-initialised instance and is replaced by the loaded one
     * in init.
     */
    companion object {
        /** The module that serves location requests; the loaded module once init has run. */
        @JvmStatic
        var locationHelper: ILocationModule = PermissionLocationInit()

        @JvmStatic
        var mEnableLocationPromtShown: Boolean = false
    }

    override fun init(context: Context?) {
        // The context is not used; init only registers this loaded instance.
        locationHelper = this
    }

    override fun getActionHandler(): IActionHandler = this

    // IActionHandler

    override fun executeCommand(
        actionData: Map<String, Any>, resultData: Map<String, Any>,
        setActionStatus: Function1<String, Unit>, activity: Activity,
    ): Map<String, Any> {
        // ActionRouter hands over the dispatcher's payload, which holds the action under "actionsData"
        @Suppress("UNCHECKED_CAST")
        val action = actionData.getMap("actionsData") as Map<String, Any>? ?: return emptyMap()
        // The command name is compared case-insensitively. A payload without "actionsData", or
        // with any other cmd, gives an empty map, so the command stays unhandled here.
        if (!"LOCATION_PERMISSION_TRIGGER".equals(action.getString("cmd"), ignoreCase = true)) {
            return emptyMap()
        }
        // The request is saved before the event listeners are registered.
        activity.saveRequestedPermission(action)
        // A non-empty answer tells ActionRouter the command is handled; the choice comes later
        return registerLocationEvents(setActionStatus, resultData + ("status" to "waiting"))
    }

    /**
     * This module has no API actions, so every call is left unhandled.
     */
    override fun executeApiAction(
        actionData: Map<String, Any>, resultData: Map<String, Any>,
        setActionStatus: Function1<String, Unit>, activity: Activity,
    ): Map<String, Any> = emptyMap()

    // IPermissionModule

    override fun updateDataOnStart(context: Context) {
        context.syncPermissionState()
        context.updateAuthorizationStatus()
        context.checkLocationServicesEnabled()
    }

    /**
     * The request code is true only for 7001, the code that requestLocationPermissions puts on
     * every request.
     */
    override fun isThisPermissionResult(requestCode: Int): Boolean =
        requestCode == LocationPermissionManager.LOCATION_PERMISSION_REQUEST_CODE

    override fun onThisPermissionResult(
        activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray,
    ) {
        // The permissions and grantResults arrays are not read; the outcome is read back from the
        // system grants after the stored status is refreshed.
        activity.refreshLocationStatus()
        activity.updateAuthorizationStatus()
        if (LocationPermissionManager.isAnyLocationGranted(activity)) {
            // Level 2 means background access. Below Android Q any grant counts as level 2, so the
            // background flag is set there.
            if (LocationPermissionManager.location(activity) == 2) {
                activity.setBackgroundPermissionGiven()
            } else {
                activity.setForegroundPermissionGiven()
            }
            // Both availability events fire before the fix is fetched, and getCurrentLocation may
            // store it later asynchronously.
            EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERAvailable")
            EventManager.executeEvent("LocationPermissionAvailable")
            getCurrentLocation()
        } else {
            // LocationRationale fires only when the system would show a rationale, meaning the
            // user denied without blocking further requests.
            EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERDenied")
            if (activity.shouldShowLocationRationale()) {
                EventManager.executeEvent("LocationRationale")
            }
        }
    }

    override fun onCcmdActivityResume(activity: Activity) {
        // Back from the device settings: services and grants may have changed.
        activity.checkLocationServicesEnabled()
        activity.notifyIfDefaultLocation()
        // LocationWait fires on every resume, after the services and default-location checks.
        EventManager.executeEvent("LocationWait")
    }

    override fun onCcmdActivityStart(activity: Activity) {
        promptLocationIfNeeded()
    }

    // ILocationModule

    override fun checkAndRequestLocationPermission(
        fragment: Fragment, locationSettingsTurnedOffMessage: String, permissionRequestReason: String?,
    ) = fragment.requestLocationOnFragment(locationSettingsTurnedOffMessage, permissionRequestReason)

    override fun checkAndRequestLocationPermission(
        activity: Activity, locationSettingsTurnedOffMessage: String, permissionRequestReason: String?,
    ) = activity.requestLocationOnActivity(locationSettingsTurnedOffMessage, permissionRequestReason)

    override fun checkRequestedLocation(context: Context): Boolean = context.checkRequestedLocation2()

    /**
     * Stores the newest last-known fix of any provider; without one, asks the best enabled
     * provider for a single fix. Nothing happens without a location permission.
     */
    @SuppressLint("MissingPermission")
    override fun getCurrentLocation() {
        // Each of these three lines ends the call quietly: a missing context, no coarse or fine
        // grant, or a missing LocationManager.
        val context = CommonInit.util.applicationContext ?: return
        if (!LocationPermissionManager.isAnyLocationGranted(context)) return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return
        // Only enabled providers are read. For example, a GPS fix with time 1000 and a network fix
        // with time 2000 store the network fix.
        val last = manager.getProviders(true)
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
        if (last != null) {
            storeLocation(last)
            return
        }
        // Empty Criteria let any enabled provider win. The single fix is delivered on the main
        // looper and stored by the callback.
        val provider = manager.getBestProvider(android.location.Criteria(), true) ?: return
        @Suppress("DEPRECATION")
        manager.requestSingleUpdate(provider, { location -> storeLocation(location) }, Looper.getMainLooper())
    }

    private fun storeLocation(location: Location) {
        // The new map replaces the stored location before the event fires, so listeners read the
        // fresh latitude and longitude as doubles.
        CommonInit.dataManager.put(
            "CurrentLocation",
            hashMapOf<String, Any>("latitude" to location.latitude, "longitude" to location.longitude),
        )
        EventManager.executeEvent("CurrentLocationAvailable")
    }

    override fun isLocation(context: Context): String = LocationPermissionManager.location(context).toString()

    override fun isLocationPrecise(context: Context): Boolean = LocationPermissionManager.isLocationPrecise(context)

    override fun isLocationSettingsEnabled(context: Context): Boolean =
        LocationPermissionManager.isLocationSettingsEnabled(context)

    override fun shouldShowRequestPermissionRationaleDefault(activity: Activity?): Boolean =
        activity.shouldShowLocationRationale()
}
