/*
 * Asks the current activity, if there is one, to check location settings and permission using
 * messages read from SettingsData. It then registers tasks for the permission Available and Denied
 * events, whose callbacks set the action status to "success" or "failed". resultData is returned
 * as it was passed in.
 */
package app.permission.location

import com.pdi.common.CommonInit
import com.pdi.common.event.EventManager
import com.pdi.common.extensions.getString

fun registerLocationEvents(
  setActionStatus: (String) -> Unit,
  resultData: Map<String, Any>,
): Map<String, Any> {
  // This message has no fallback: when it is null, showMessageDialog shows nothing after a
  // successful check.
  val locationsAccessAlreadyGrantedMessage: String? =
    CommonInit
      .dataManager
      .get("SettingsData")
      .getString("locationsAccessAlreadyGrantedMessage")
  val locationSettingsMessage: String =
    CommonInit
      .dataManager
      .get("SettingsData")
      .getString("locationSettingsTurnedOffMessage")
      ?: "Please turn on your locations"
  CommonInit
    .util
    .activity
    ?.requestLocationOnActivity(
      settingsOffMessage = locationSettingsMessage,
      locationMessage = locationsAccessAlreadyGrantedMessage,
    )

  val reportSuccess: () -> Unit = { setActionStatus("success") }
  EventManager
    .addEventTask(
      "LOCATION_PERMISSION_TRIGGERAvailable",
      SuccessEventTask(reportSuccess),
    )
  EventManager
    .addEventTask(
      "LOCATION_PERMISSION_TRIGGERDenied",
      FailureEventTask { setActionStatus("failed") },
    )
  return resultData
}
