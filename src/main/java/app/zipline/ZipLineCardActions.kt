/*
 * Runs card actions for a ZipLine card: each method adds fields under postParams in the action
 * payload, may register an event task, routes to a web view with a ZipLineDataLoader and returns
 * the same payload. The replace flow spans two event tasks: ReplaceCardRequestTask clones the
 * action with the MWSREPLACEZIPLINECARD command, and ReplaceCardResultTask sets the final status
 * from the stored MWSReplaceCardData.
 */
package app.zipline

import android.util.Base64
import app.cards.BaseCardActions
import app.data.DataManager
import app.data.JsonData
import app.datepicker.ActionHelper
import app.navigation.ZipLineDataLoader
import app.navigation.ZipLineEnrollmentPage
import app.rewards.UserDataStore
import actions.ApiActionFiles.StateLookup
import com.quaridor.ccmd.ui.ActionDispatcher
import com.pdi.common.event.EventManager
import com.pdi.common.event.EventTask

class ZipLineCardActions() : BaseCardActions() {

    /**
     * Read once when the instance is built, then sent as the email field in postParams.
     */
    val cardKey = UserDataStore().emailAddress
    val pinKey = "ZipLineCardData.pin"

    init {
        setCardNumberKey("ZipLineCardData.cardNumber")
        setCardTypeKey("ZipLineCardData.cardType")
        setEnrollmentStatusKey("ZipLineCardData.enrollmentStatus.Zipline")
    }

    fun passThroughData(data: JsonData): JsonData = data

    fun resetPin(action: ActionDispatcher): JsonData {
        routeToWebView(action.getActivity(), "ZIPLINEACHGETRESETPINHTML", action.getPayload(), ZipLineDataLoader())
        return action.getPayload()
    }

    fun enrollZipline(action: ActionDispatcher): JsonData {
        var tmpData = JsonData()
        // The enrollment HTML is stored Base64-encoded without padding in the current scope, and
        // the status is set to success at once, with no web view.
        tmpData.putString("html", Base64.encodeToString(ZipLineEnrollmentPage.companion.getEnrollmentHtml().toByteArray(), Base64.NO_PADDING))
        DataManager.getInstance().putWithCurrentScope("ZiplineEnrollUserHTMLData", tmpData)
        action.setStatus("success")
        return action.getPayload()
    }

    fun replaceZiplineCard(action: ActionDispatcher): JsonData {
        StateLookup.putField(action.getPayload(), "postParams", "email", cardKey)
        StateLookup.putField(action.getPayload(), "postParams", "oldcardnumber", getCardNumber())
        // The task is registered before routing, so it is already in place when the event fires,
        // while the status stays waiting.
        EventManager.addEventTask("ZipLineReplaceCardDataAvailable", ReplaceCardRequestTask(action))
        action.setStatus("waiting")
        routeToWebView(action.getActivity(), "ZipLineACHReplaceCard", action.getPayload(), ZipLineDataLoader())
        return action.getPayload()
    }

    fun replaceCardViaMws(action: ActionDispatcher): JsonData {
        StateLookup.putField(action.getPayload(), "postParams", "oldCardNumber", getCardNumber())
        StateLookup.putField(action.getPayload(), "postParams", "cardType", getCardType())
        StateLookup.putField(action.getPayload(), "postParams", "cardStatus", getCardStatus())
        EventManager.addEventTask("MWSREPLACEZIPLINECARDAvailable", ReplaceCardResultTask(action))
        routeToWebView(action.getActivity(), "MWSREPLACEZIPLINECARD", action.getPayload(), ZipLineDataLoader())
        return action.getPayload()
    }

    fun validateZiplineCard(action: ActionDispatcher): JsonData {
        StateLookup.putField(action.getPayload(), "postParams", "email", cardKey)
        routeToWebView(action.getActivity(), "ZipLineACHValidateCard", action.getPayload(), ZipLineDataLoader())
        return action.getPayload()
    }


    class ReplaceCardResultTask(private val action: ActionDispatcher) : EventTask {
        override fun onEvent() {
            val result = DataManager.getInstance().getData("MWSReplaceCardData")
            // Missing data, or any code other than exactly SUCCESS (lowercase "success" included),
            // sets failed.
            if (result != null && result.getStringValue("responseCode") == "SUCCESS")
                action.setStatus("success")
            else
                action.setStatus("failed")
        }
    }

    class ReplaceCardRequestTask(private val action: ActionDispatcher) : EventTask {
        override fun onEvent() {
            val payload = JsonData()
            // The new payload holds only the cmd field, set to the command that replaceCardViaMws
            // routes to.
            payload.putString("cmd", "MWSREPLACEZIPLINECARD")
            ActionHelper.cloneAction(action, payload)
        }
    }
}
