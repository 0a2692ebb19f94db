/*
 * Drives a location request from an activity or a fragment. If device location settings are off,
 * it clears the stored location and shows the settings dialog. If permission is missing, it
 * requests it. Otherwise it shows an optional message and asks the location helper for the current
 * location. The settings dialog is guarded by file-level state shared by all callers. Either
 * dialog button fires LOCATION_PERMISSION_TRIGGERDenied, the event LocationEventRegistrar maps to
 * "failed".
 */
package app.permission.location

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference
import com.pdi.common.CommonInit
import com.pdi.common.event.EventManager
import com.pdi.common.extensions.getBoolean
import com.pdi.common.extensions.getString
import com.pdi.common.util.DialogUtil
import com.pdi.permissionlocation.PermissionLocationInit
import com.pdi.permissionlocation.permission.LocationPermissionManager

/**
 * Shared by every caller in this file so that only one settings dialog is open at a time. Closing
 * the dialog in any way resets it.
 */
private var dialogShowing = false

/**
 * Held weakly, so a finished activity can be collected. Once this activity is gone, finishing or
 * destroyed, the open-dialog flag no longer blocks a new dialog.
 */
private var dialogActivity: WeakReference<Activity>? = null

fun Activity.requestLocationOnActivity(
  settingsOffMessage: String,
  locationMessage: String?,
) {
  if (!LocationPermissionManager.isLocationSettingsEnabled(this)) {
    clearCurrentLocation()
    showLocationSettingsDialog(this, settingsOffMessage)
    return
  }

  // Requests the saved target and accuracy, then returns without fetching a location.
  if (!checkRequestedLocation2()) {
    clearCurrentLocation()
    LocationPermissionManager.requestLocationPermissions(
      this,
      isAlwaysRequested(),
      isPreciseRequested(),
    )
    return
  }

  showMessageDialog(
    activity = this,
    message = locationMessage,
  )
  PermissionLocationInit.locationHelper.getCurrentLocation()
}

fun Fragment.requestLocationOnFragment(
  settingsOffMessage: String?,
  locationMessage: String?,
) {
  val context = this.context ?: return
  if (!LocationPermissionManager.isLocationSettingsEnabled(context)) {
    context.clearCurrentLocation()
    activity?.let { activity ->
      showLocationSettingsDialog(
        activity,
        settingsOffMessage ?: "Please turn on your locations",
      )
    }
    return
  }

  // Unlike the activity path, this uses checkDefaultLocation and requests only while-in-use,
  // approximate permission, ignoring the saved request. A null activity counts as not enabled.
  val areLocationsEnabled =
    activity?.let { LocationPermissionManager.checkDefaultLocation(it) } ?: false
  if (!areLocationsEnabled) {
    context.clearCurrentLocation()
    activity?.let { activity ->
      LocationPermissionManager.requestLocationPermissions(activity, false, false)
    }
    return
  }

  activity?.let { activity ->
    showMessageDialog(
      activity = activity,
      message = locationMessage,
    )
  }
  // Runs even when activity is null, as long as the fragment has a context.
  PermissionLocationInit.locationHelper.getCurrentLocation()
}

fun Activity?.shouldShowLocationRationale(): Boolean {
  val dataManager = CommonInit.dataManager
  val settings = dataManager
    .get("LOCATION_REQUIRED_FLOW_DIALOG")
    .toMutableMap()
  val dialogShown =
    settings
      .getBoolean(
        "LOCATION_REQUIRED_FLOW_DIALOG_SHOWN",
        false,
      )

  // Toggle the flag so the dialog is offered only every other time
  settings.put("LOCATION_REQUIRED_FLOW_DIALOG_SHOWN", !dialogShown)
  CommonInit.dataManager
    .put(
      "LOCATION_REQUIRED_FLOW_DIALOG",
      settings,
    )
  // True only when a rationale is due for coarse location and the flag was false before this call.
  // With a rationale due, repeated calls give true, false, true. A null activity always gives
  // false, yet the flag still toggles.
  return this?.shouldShowRequestPermissionRationale(
    Manifest.permission.ACCESS_COARSE_LOCATION,
  ) == true && !dialogShown
}

private fun showMessageDialog(
  activity: Activity,
  message: String?,
) {
  // Null or empty messages show nothing, which is how a missing already-granted message is
  // skipped.
  if (!message.isNullOrEmpty()) {
    DialogUtil.showDialogOKCancel(
      activity,
      "OK",
      null,
      message,
      null,
    )
  }
}

private fun showLocationSettingsDialog(
  activity: Activity,
  message: String,
) {
  val owner = dialogActivity?.get()
  // Skips only when a dialog is marked open and its activity is still alive.
  if (dialogShowing && owner != null && !owner.isFinishing && !owner.isDestroyed) return

  AlertDialog.Builder(activity)
    .setMessage(message)
    .setPositiveButton("OK") { dialog, _ -> onSettingsDialogConfirmed(dialog) }
    .setNegativeButton("Cancel") { _, _ -> onSettingsDialogDismissed() }
    .setOnDismissListener { dialogShowing = false }
    .create()
    .show()
  // The flag is set after show(), and the dismiss listener clears it again however the dialog
  // closes.
  dialogShowing = true
  dialogActivity = WeakReference(activity)
}

private fun onSettingsDialogConfirmed(dialog: DialogInterface) {
  dialogShowing = false
  CommonInit.util.openDeviceLocationSettings()
  // The denied event fires right away, before the user returns from settings, and a LocationWait
  // task is then registered.
  EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERDenied")
  EventManager.addEventTask(
    "LocationWait",
    LocationWaitTask(),
  )
  dialog.dismiss()
}

private fun onSettingsDialogDismissed() {
  dialogShowing = false
  EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERDenied")
  // Cancelling still asks for the current location after reporting denial.
  PermissionLocationInit.locationHelper.getCurrentLocation()
}

fun promptLocationIfNeeded() {
  val context: Context? = CommonInit.util.applicationContext
  // The prompt appears at most once while mEnableLocationPromtShown stays true. The flag is set
  // even when no activity is available to show the dialog.
  if (context != null &&
    !LocationPermissionManager.isLocationProviderEnabled(context) &&
    !PermissionLocationInit.mEnableLocationPromtShown
  ) {
    PermissionLocationInit.mEnableLocationPromtShown = true

    CommonInit.util.activity?.let { currentActivity ->
      val message =
        CommonInit
          .dataManager
          .systemData
          .getString(
            "locationSettingsTurnedOffMessage",
            "Please turn on your locations",
          )!!
      showLocationSettingsDialog(currentActivity, message)
    }
  }
  // Runs whether or not the prompt was shown.
  PermissionLocationInit.locationHelper.getCurrentLocation()
}
