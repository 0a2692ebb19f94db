package app.navigation

import app.data.JsonData
import app.datepicker.ViewUtils2
import app.zipline.ZipLinePayment as ZipLineSession
import com.quaridor.ccmd.ui.ActionDispatcher
import com.pdi.common.event.EventManager

abstract class NavigationActions() {

    companion object {
        /**
         * Forwards the action to [ZipLineActionRouter].
         */
        fun routeAction(action: ActionDispatcher): JsonData = ZipLineActionRouter.companion.createRequest(action)

        /**
         * Registers the session reset task for the logout event if credentials are set.
         */
        fun logoutIfLoggedIn() {
            // Without credentials no task is queued. The reset runs only when LogoutEvent later
            // fires, not during this call.
            if (ViewUtils2.hasCredentialsSet())
                EventManager.addEventTask("LogoutEvent", ZipLineSession.ResetSessionTask())
        }

        /**
         * Passes the data on to [ZipLineResponseHooks].
         */
        fun saveData(data: JsonData) = ZipLineResponseHooks.companion.saveZipLineCardData(data)
    }

}
