package app.location

import android.webkit.GeolocationPermissions
import app.data.JsonData
import com.pdi.common.CommonInit
import com.pdi.common.event.EventTask
import com.quaridor.ccmd.ui.ActionDispatcher
import com.quaridor.ccmd.ui.CcmdActivity

/** Answers a web page's geolocation prompt once the location permission has been given. */
class GeolocationCallbackListener(
    private val origin: String,
    private val callback: GeolocationPermissions.Callback,
) : EventTask {
    override fun onEvent() {
        callback.invoke(origin, true, false)
    }
}

/** Runs an action that waited for the location (or its permission) again. */
open class CurrentLocationListener(private val actionData: JsonData) : EventTask {
    override fun onEvent() {
        ActionDispatcher(null, actionData, CcmdActivity.instance, null).execute(null)
    }
}

/** Runs an action that waited for the permission rationale again. */
class LocationRationaleListener(actionData: JsonData) : CurrentLocationListener(actionData)

/**
 * Device location came back on: the flag is cleared, a new fix is asked for and the waiting
 * action runs again when it arrives.
 */
class LocationWaitListener(private val actionData: JsonData) : EventTask {
    override fun onEvent() {
        CommonInit.dataManager.updateSystemData("SHOULD_UPDATE_CURRENT_LOCATION", false)
        CoreLocationManager.registerCurrentLocationListener(actionData)
        CoreLocationManager.requestCurrentLocation()
    }
}
