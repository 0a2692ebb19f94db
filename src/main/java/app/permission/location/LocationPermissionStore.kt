/*
 * Keeps location permission state in the shared system data store, reading live values from
 * LocationPermissionManager. The request side shares the LOCATION_PERMISSION_ACTION map:
 * saveRequestedPermission writes the target and accuracy, and the check helpers read them back
 * with defaults of "inUse" and "approximate". The status side writes authorization, level,
 * accuracy, given flags and services keys, some under more than one key.
 * updateLocationServicesStatus also fires an allowed or denied event, so callers that react to
 * services changes rely on it running.
 */
package app.permission.location

import android.content.Context
import android.util.Log
import com.pdi.common.CommonInit
import com.pdi.common.event.EventManager
import com.pdi.common.extensions.getBoolean
import com.pdi.common.extensions.getMap
import com.pdi.common.extensions.getString
import com.pdi.common.extensions.toStringConst
import com.pdi.permissionlocation.permission.LocationPermissionManager

private const val TAG = "LocationPermissionsDataManager"

// Checks if it is needed to ask again about location permits based on what was requested.

fun Context.checkRequestedLocation2(): Boolean {
  val requestedActionMap =
    CommonInit
      .dataManager
      .systemData
      .getMap("LOCATION_PERMISSION_ACTION")

  // When no request is saved, this returns false, and requestLocationOnActivity then asks for
  // permission again.
  if (requestedActionMap == null) return false

  val target =
    requestedActionMap.getString(
      "LOCATION_PERMISSION_TARGET",
      null,
    )
  // This comparison is case-sensitive, while isPreciseRequested ignores case, so a stored
  // "Precise" counts as approximate here.
  val isPrecise =
    requestedActionMap
      .getString(
        "accuracy",
        "approximate",
      ) == "precise"

  // The second argument is true only when the target equals "always", ignoring case. A missing
  // target takes the else branch with false.
  return if (target != null) {
    Log.d(TAG, "Requested permission: $target (precise=$isPrecise)")
    LocationPermissionManager.checkLocationPermissions(
      this,
      target.equals("always", ignoreCase = true),
      isPrecise,
    )
  } else {
    Log.i(
      TAG,
      "No location permission requested. Checking while-in-use (precise=$isPrecise)",
    )
    LocationPermissionManager.checkLocationPermissions(this, false, isPrecise)
  }.also {
    Log.d(TAG, "checkRequestedLocation(): $it")
  }
}

/**
 * Stores null under "CurrentLocation". The request flow calls this whenever settings are off or
 * permission is not yet granted.
 */
fun Context.clearCurrentLocation() {
  CommonInit
    .dataManager
    .put(
      "CurrentLocation",
      null,
      "no",
    )
}

/**
 * Determines wheter the request permission action was Always (true) or InUse (false).
 *
 * @return true if the action is always, false otherwise.
 */
fun Context.isAlwaysRequested() =
  CommonInit
    .dataManager
    .systemData
    .getMap("LOCATION_PERMISSION_ACTION")
    ?.getString(
      "LOCATION_PERMISSION_TARGET",
      "inUse",
    )
    ?.equals("always", ignoreCase = true) == true

/**
 * Determines wheter the request permission action was Precise (true) or Approximate (false).
 *
 * @return true if the action is precise, false otherwise.
 */
fun Context.isPreciseRequested() =
  CommonInit
    .dataManager
    .systemData
    .getMap("LOCATION_PERMISSION_ACTION")
    ?.getString(
      "accuracy",
      "approximate",
    )
    ?.equals("precise", ignoreCase = true) == true

/**
 * Marks the background (and foreground) permission as given.
 */
fun Context.setBackgroundPermissionGiven() {
  // Background implies foreground, so both flags are set to the string "true".
  setForegroundPermissionGiven()
  CommonInit
    .dataManager
    .updateSystemData(
      "locationBackgroundPermissionGivenAlready",
      "true",
    )
}

/**
 * Marks the foreground permission as given.
 */
fun Context.setForegroundPermissionGiven() {
  CommonInit
    .dataManager
    .updateSystemData(
      "locationForegroundPermissionGivenAlready",
      "true",
    )
}

/**
 * Saves the location permission target and accuracy that were requested.
 *
 * @param map holds the requested "target" and "accuracy"; missing or empty values fall back to
 *   "inUse" and "approximate".
 */
fun Context.saveRequestedPermission(map: Map<String, Any>?) {
  // Empty strings count as missing. For example, {"target": ""} stores "inUse", and a null map
  // stores "inUse" and "approximate".
  val target =
    map
      ?.getString("target")
      ?.let { if (it.isNotEmpty()) map.getString("target")!! else null }
      ?: "inUse"
  val accuracy =
    map
      ?.getString("accuracy")
      ?.let { if (it.isNotEmpty()) map.getString("accuracy")!! else null }
      ?: "approximate"
  // This map is what isAlwaysRequested, isPreciseRequested and checkRequestedLocation2 read back.
  CommonInit
    .dataManager
    .updateSystemData(
      "LOCATION_PERMISSION_ACTION",
      hashMapOf(
        "LOCATION_PERMISSION_TARGET" to target,
        "accuracy" to accuracy,
      ),
    )
}

/**
 * Passes no listener. A null status makes updateAuthorizationStatus derive the status from the
 * live granted state.
 */
fun Context.updateLocationStatus(
  status: String? = null,
) {
  updateAuthorizationStatus(status)
}

/**
 * Writes the same precision result in two forms, "precise"/"approximate" and "true"/"false".
 * isLocationPrecise is queried once for each key.
 */
private fun Context.updateAccuracyStatus() {
  CommonInit
    .dataManager
    .updateSystemData(
      "locationAccuracy",
      if (LocationPermissionManager.isLocationPrecise(this)) {
        "precise"
      } else {
        "approximate"
      },
    )

  CommonInit
    .dataManager
    .updateSystemData(
      "locationPrecisePermissionStatus",
      if (LocationPermissionManager.isLocationPrecise(this)) "true" else "false",
    )
}

private fun Context.updatePermissionLevel() {
  CommonInit
    .dataManager
    .updateSystemData(
      "locationPermission",
      when (LocationPermissionManager.location(this)) {
        1 -> "foreground"
        2 -> "background"
        else -> "denied"
      },
    )
}

fun Context.notifyIfDefaultLocation() {
  val isDefault = LocationPermissionManager.checkDefaultLocation(this)
  // When checkDefaultLocation reports true, both authorization keys are recomputed from the live
  // granted state.
  if (isDefault) updateAuthorizationStatus()
}

fun Context.updateLocationServicesStatus() {
  val enabled = LocationPermissionManager.isLocationSettingsEnabled(this)
  CommonInit
    .dataManager
    .updateSystemData(
      "locationServices",
      enabled,
    )
  // The event fires on every call, even when the stored value has not changed.
  EventManager.executeEvent(
    if (enabled) "locationServicesAllowed" else "locationServicesDenied",
  )
}

fun Context.updateAuthorizationStatus(
  status: String? = null,
  listener: ((String) -> Unit)? = null,
) {
  // An explicit status wins; otherwise the isAnyLocationGranted result is converted with
  // toStringConst. Both keys receive the same value, and the listener, if given, is called with it
  // last.
  val locationStatus =
    status
      ?: LocationPermissionManager
        .isAnyLocationGranted(this)
        .toStringConst()

  CommonInit
    .dataManager
    .updateSystemData(
      "locationPermissionStatus",
      locationStatus,
    )

  CommonInit
    .dataManager
    .updateSystemData(
      "locationAuthorization",
      locationStatus,
    )

  listener?.invoke(locationStatus)
}

/**
 * Unlike updateAuthorizationStatus, this writes only locationAuthorization and then also refreshes
 * level and accuracy.
 */
fun Context.refreshLocationStatus() {
  CommonInit
    .dataManager
    .updateSystemData(
      "locationAuthorization",
      LocationPermissionManager.isAnyLocationGranted(this).toStringConst(),
    )
  updatePermissionLevel()
  updateAccuracyStatus()
}

fun Context.syncPermissionState() {
  val locationPermission =
    CommonInit.dataManager
      .systemData
      .getString("locationPermission", null)

  // Level and accuracy are refreshed only if locationPermission was stored earlier, for example by
  // refreshLocationStatus.
  if (locationPermission != null) {
    updatePermissionLevel()
    updateAccuracyStatus()
  }

  // A missing flag defaults to "false", so writing each value back stores "false" for a key that
  // was never set.
  val currentForegroundPermission =
    CommonInit
      .dataManager
      .systemData
      .getString(
        "locationForegroundPermissionGivenAlready",
        "false",
      )!!
  val currentBackgroundPermission =
    CommonInit
      .dataManager
      .systemData
      .getString(
        "locationBackgroundPermissionGivenAlready",
        "false",
      )!!
  CommonInit
    .dataManager
    .updateSystemData(
      "locationForegroundPermissionGivenAlready",
      currentForegroundPermission,
    )
  CommonInit
    .dataManager
    .updateSystemData(
      "locationBackgroundPermissionGivenAlready",
      currentBackgroundPermission,
    )
}

fun Context.checkLocationServicesEnabled(): Boolean {
  val isEnabled = LocationPermissionManager.isLocationSettingsEnabled(this)
  val wasEnabled =
    CommonInit
      .dataManager
      .systemData
      .getBoolean(
        "locationServices",
        false,
      )
  // Only a change from off to on sets SHOULD_UPDATE_CURRENT_LOCATION. The old value must be read
  // before updateLocationServicesStatus overwrites locationServices.
  if (!wasEnabled && isEnabled) {
    CommonInit
      .dataManager
      .updateSystemData("SHOULD_UPDATE_CURRENT_LOCATION", true)
  }
  updateLocationServicesStatus()
  return isEnabled
}
