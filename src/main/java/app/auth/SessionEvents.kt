package app.auth

import app.data.DataManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pdi.common.event.EventManager
import com.pdi.common.event.EventTask
import com.pdi.common.exception.InvalidActionException

object SessionEvents {

    /**
     * Register a callback to be invoked when the invalid access token event fires.
     */
    @JvmStatic
    fun registerOnInvalidToken(onTokenInvalid: () -> Unit) {
        EventManager.addEventTask("InvalidAccessTokenEvent", object : EventTask {
            override fun onEvent() = onTokenInvalid.invoke()
        })
    }

    /**
     * Must use the same event name as registration and firing, or this clears nothing.
     */
    @JvmStatic
    fun clearInvalidTokenEvent() =
        EventManager.clearEvent("InvalidAccessTokenEvent")

    /**
     * Fires the invalid access token event, then records the account number and exception to Crashlytics.
     */
    @JvmStatic
    fun reportInvalidAccessToken() {
        // The event fires first, so registered callbacks run before anything is logged or recorded
        // to Crashlytics.
        EventManager.executeEvent("InvalidAccessTokenEvent")
        val crashlytics = FirebaseCrashlytics.getInstance()
        val postParams = DataManager.getInstance().getData("UserData")
        // The account number is logged before the exception is recorded, so it appears in that
        // report's log.
        crashlytics.log("accountId: " + postParams.getStringOrEmpty("accountNumber"))
        var ex = InvalidActionException("InvalidAccessToken")
        FirebaseCrashlytics.getInstance().recordException(ex)
    }

}
