package app.permission.location

import com.pdi.common.event.EventTask
import com.pdi.permissionlocation.PermissionLocationInit

/** Reports the outcome of a location permission request to the action that asked for it. */
class SuccessEventTask(private val callback: () -> Unit) : EventTask {
    override fun onEvent() = callback()
}

class FailureEventTask(private val callback: () -> Unit) : EventTask {
    override fun onEvent() = callback()
}

/** Back from the device location settings: asks for the current location. */
class LocationWaitTask : EventTask {
    override fun onEvent() {
        PermissionLocationInit.locationHelper.getCurrentLocation()
    }
}
