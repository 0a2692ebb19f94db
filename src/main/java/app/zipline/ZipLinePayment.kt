/*
 * Runs a two-track payment flow, "indoorPay" and "outdoorPay", by keeping one string status per
 * track inside a single object stored in DataManager. Public entry points first reset the track.
 * They then register EventTasks on named data events and clone or run a command action. When that
 * command's data event fires, the nested tasks check the response's Error.ID and move the status
 * forward, for example UserTokenNotAvailable, PreAuthorized, Authorized, InProgress and then
 * Completed, Expired or Error. Tasks create new ZipLinePayment instances, so flags, start times
 * and timeouts that must outlive a call live in the companion object.
 */
package app.zipline

import app.data.ConfigManager
import app.data.DataLoader
import app.data.DataManager
import app.data.JsonData
import app.datepicker.ActionDataMerger.Companion as ActionDataMerger
import app.datepicker.ActionHelper
import app.navigation.ZipLineDataLoader
import app.rewards.DataLoaderBase
import com.quaridor.ccmd.data.tools.TemplateUtils
import com.quaridor.ccmd.ui.ActionDispatcher
import com.pdi.common.event.EventManager
import com.pdi.common.event.EventTask
import java.util.concurrent.TimeUnit

class ZipLinePayment : DataLoaderBase() {

    /**
     * Key of the shared status object; it holds one child object per track, each with a single
     * "status" string.
     */
    private val ZIPLINE_PAYMENT_DATA = "ZipLineTransactionData"

    /**
     * Registered by both start methods on ZipLinePaymentAuthTokenDataAvailable. It delegates to
     * checkAuthToken, which moves the track to PreAuthorized only when the token response's
     * Error.ID is "0". The action argument is accepted but not kept.
     */
    class PreAuthorizeTask constructor(private val type: String, action: ActionDispatcher) : EventTask {
        override fun onEvent() {
            ZipLinePayment().checkAuthToken(type)
        }
    }

    /**
     * Used when startOutdoorPay refreshes an expired token with ZipLineGetTransactionToken. On a
     * zero Error.ID it runs the same checkAuthToken step, so a successful refresh also ends in
     * PreAuthorized. A null response or a non-zero ID leaves the status unchanged here.
     */
    class AuthTokenCheckTask constructor(private val type: String, private val action: ActionDispatcher) : EventTask {
        override fun onEvent() {
            val token = DataManager.getInstance().getData("ZipLinePaymentAuthTokenData")
            if (token != null) {
                val text = token.getStringValue("Error.ID")
                if (text == "0") {
                    ZipLinePayment().checkAuthToken(type)
                }
            }
        }
    }

    /**
     * Removes the stored user token from preferences, then wipes in-memory transaction data and
     * both start times through clearTransactionState.
     */
    fun resetSession() {
        DataManager.getInstance().removeFromPrefs("ZipLineUserTokenData")
        clearTransactionState()
    }

    class ResetSessionTask : EventTask {
        override fun onEvent() {
            ZipLinePayment().resetSession()
        }
    }

    /**
     * Loads the shared object, or starts a new one if absent. It then replaces the type's entry
     * with a fresh object holding only "status" and writes everything back with
     * putWithCurrentScope. Other tracks' entries are kept. Example: saving ("outdoorPay",
     * "Authorized") over {indoorPay:{status:Canceled}} gives both keys, with outdoorPay now
     * Authorized.
     */
    private fun saveStatus(type: String, status: String) {
        var paymentData = DataManager.getInstance().getData(ZIPLINE_PAYMENT_DATA)
        if (paymentData == null) {
            paymentData = JsonData()
        }
        paymentData.putData(type, JsonData())
        val typeData = paymentData.getObject(type)
        typeData.putString("status", status)
        DataManager.getInstance().putWithCurrentScope(ZIPLINE_PAYMENT_DATA, paymentData)
    }

    /**
     * Returns "" when the object is missing or empty or the type has no entry, so comparisons
     * against named statuses never match a track with no record.
     */
    private fun readStatus(type: String): String {
        val paymentData = DataManager.getInstance().getData(ZIPLINE_PAYMENT_DATA)
        if (paymentData == null || paymentData.isEmpty()) {
            return ""
        } else {
            val typeData = paymentData.getObject(type)
            if (typeData != null && !typeData.isEmpty) {
                return typeData.getStringOrEmpty("status")
            }
        }
        return ""
    }

    /**
     * Registered on the token error event. For a non-zero Error.ID it drops the user token from
     * both preferences and memory, records PINError for the track and sets the action's status to
     * "success".
     */
    class PinErrorTask constructor(private val type: String, private val action: ActionDispatcher) : EventTask {
        override fun onEvent() {
            val token = DataManager.getInstance().getData("ZipLinePaymentAuthTokenData")
            if (token != null) {
                val text = token.getStringValue("Error.ID")
                if (text != "0") {
                    DataManager.getInstance().removeFromPrefs("ZipLineUserTokenData")
                    DataManager.getInstance().remove("ZipLineUserTokenData")
                    ZipLinePayment().saveStatus(type, "PINError")
                    action.setStatus("success")
                }
            }
        }
    }

    /**
     * On a zero Error.ID from pump activation it records Authorized, clears failed and, for
     * outdoorPay, stamps outdoorPayStart so the outdoor timeout in TransactionResultTask starts
     * now. Otherwise it sets failed, which PayAuthorizedTask reads to restart the outdoor flow.
     */
    private fun checkStorePumpData(type: String) {
        val pumpData = DataManager.getInstance().getData("ZipLineActivateStorePumpData")
        if (pumpData != null && pumpData.getStringValue("Error.ID") == "0") {
            ZipLinePayment().saveStatus(type, "Authorized")
            if (type == "outdoorPay") {
                outdoorPayStart = System.currentTimeMillis()
            }
            failed = false
            return
        } else {
            failed = true
        }
    }

    /**
     * Runs the result command directly without registering result tasks, so no status changes
     * here.
     */
    fun fetchTransactionResult(action: ActionDispatcher): JsonData {
        executeCommand(action.activity, "ZipLineGetTransactionResult", action.payload, ZipLineDataLoader())
        return action.payload
    }

    /**
     * resetPayment always seeds indoorPay as UserTokenNotAvailable, because only outdoorPay can
     * get UserTokenAvailable, so the token command below is cloned on every call. The
     * PreAuthorizeTask is registered before that clone.
     */
    fun startIndoorPay(action: ActionDispatcher): JsonData {
        resetPayment("indoorPay")
        EventManager.addEventTask("ZipLinePaymentAuthTokenDataAvailable", PreAuthorizeTask("indoorPay", action))
        if (readStatus("indoorPay") == "UserTokenNotAvailable") {
            val cmdData = ActionDataMerger.mergeParentData(JsonData(), action.payload)
            cmdData.putString("cmd", "ZipLineGetPaymentAuthToken")
            ActionHelper.cloneAction(action, cmdData)
        }
        return action.payload
    }

    /**
     * Registered on ZipLineActivateStorePumpDataError. It restarts the whole outdoor flow with the
     * same action; the type argument is not stored.
     */
    class OutdoorPayTask constructor(type: String, private var action: ActionDispatcher) : EventTask {
        override fun onEvent() {
            ZipLinePayment().startOutdoorPay(action)
        }
    }

    /**
     * Sets the shared canceled flag first, so any TransactionResultTask that still fires returns
     * at once. It then cancels the pending result request before recording status and clearing
     * state.
     */
    fun cancelIndoorPay(action: ActionDispatcher): JsonData {
        canceled = true
        DataLoader.companion.instance.cancelAction("ZipLineGetTransactionResult")
        saveStatus("indoorPay", "Canceled")
        clearTransactionState()
        return action.payload
    }

    /**
     * Sets both start times back to -1, which makes TransactionResultTask skip its timeout check,
     * and removes the token, pump, result and status data. It does not touch canceled, failed or
     * the timeouts.
     */
    fun clearTransactionState() {
        indoorPayStart = -1L
        outdoorPayStart = -1L
        DataManager.getInstance().remove("ZipLinePaymentAuthTokenData")
        DataManager.getInstance().remove("ZipLineActivateStorePumpData")
        DataManager.getInstance().remove("ZipLineTransactionResultData")
        DataManager.getInstance().remove(ZIPLINE_PAYMENT_DATA)
    }

    /**
     * Continues only once the token step has reached PreAuthorized; in any other status it just
     * returns the payload.
     */
    fun finishOutdoorPay(action: ActionDispatcher): JsonData {
        if (readStatus("outdoorPay") == "PreAuthorized") {
            submitPreAuthorized(action)
        }
        return action.payload
    }

    /**
     * Unlike the indoor cancel, it leaves stored data in place and also sends
     * ZipLineCancelTransaction through the loader.
     */
    fun cancelOutdoorPay(action: ActionDispatcher): JsonData {
        canceled = true
        saveStatus("outdoorPay", "Canceled")
        DataLoader.companion.instance.cancelAction("ZipLineGetTransactionResult")
        executeCommand(action.activity, "ZipLineCancelTransaction", action.payload, ZipLineDataLoader())
        return action.payload
    }

    /**
     * Expands three form values from the payload. LoyaltySelection is 0 when the rewards toggle
     * expands to "", 2 for "true" and 1 for any other text. AuthAmount is added only when the
     * full-tank toggle is non-empty and not "true". Example: toggle "false" with amount "40" adds
     * AuthAmount "40". The !! calls throw if an expansion returns null.
     */
    private fun submitPreAuthorized(action: ActionDispatcher) {
        if (readStatus("outdoorPay") == "PreAuthorized") {
            val loyaltySelector = TemplateUtils.expandTemplateWith("|~ Local.formData.UseRewardsInputToggle ~|", action.payload)
            val fullTank = TemplateUtils.expandTemplateWith("|~ Local.formData.FullTankInputToggle ~|", action.payload)
            val amount = TemplateUtils.expandTemplateWith("|~ Local.formData.AmountInput ~|", action.payload)
            val cmdData = ActionDataMerger.mergeParentData(JsonData(), action.payload)
            cmdData.putString("cmd", "ZipLineActivateStorePump")
            val preferences = JsonData()
            preferences.putInt("LoyaltySelection", 0)
            if (loyaltySelector!!.length > 0) {
                if (loyaltySelector == "true") {
                    preferences.putInt("LoyaltySelection", 2)
                } else {
                    preferences.putInt("LoyaltySelection", 1)
                }
            }
            if (fullTank!!.length > 0) {
                if (fullTank != "true") {
                    preferences.putString("AuthAmount", amount)
                }
            }
            // CustomerPreferences goes into a new postParams object, and any non-empty postParams
            // already in the merged payload is merged in with mergeFrom before it replaces
            // cmdData's postParams.
            val objParams = JsonData()
            objParams.putData("CustomerPreferences", preferences)
            val existParams = cmdData.getObject("postParams")
            if (existParams != null && !existParams.isEmpty) {
                objParams.mergeFrom(existParams)
            }
            cmdData.putData("postParams", objParams)
            // Both handlers are registered before the pump command runs. Success goes to
            // PayAuthorizedTask; the error event restarts the flow through OutdoorPayTask.
            val payAuthorizedTask = PayAuthorizedTask("outdoorPay", action)
            EventManager.addEventTask("ZipLineActivateStorePumpDataAvailable", payAuthorizedTask)
            EventManager.addEventTask("ZipLineActivateStorePumpDataError", OutdoorPayTask("outdoorPay", action))
            ActionHelper.runActionInContext(action.page, cmdData, action.activity)
        }
    }

    /**
     * First branch, no stored user token: it fetches a payment auth token and then pre-authorizes.
     * Second branch, ZipLineTokenManager reports the token expired and remember-PIN is "" or
     * "true": it fetches a transaction token, with AuthTokenCheckTask on success and PinErrorTask
     * on error. Any other case clears the session and fetches a new payment auth token, as in the
     * first branch.
     */
    fun startOutdoorPay(action: ActionDispatcher): JsonData {
        resetPayment("outdoorPay")
        val rememberPin = TemplateUtils.expandTemplate("|~ SessionData.rememberZipLinePinSelected ~|")
        if (readStatus("outdoorPay") == "UserTokenNotAvailable") {
            val cmdData = ActionDataMerger.mergeParentData(JsonData(), action.payload)
            cmdData.putString("cmd", "ZipLineGetPaymentAuthToken")
            EventManager.addEventTask("ZipLinePaymentAuthTokenDataAvailable", PreAuthorizeTask("outdoorPay", action))
            ActionHelper.cloneAction(action, cmdData)
        } else if (ZipLineTokenManager().isTokenExpired() && (rememberPin == "" || rememberPin == "true")) {
            val cmdData = ActionDataMerger.mergeParentData(JsonData(), action.payload)
            cmdData.putString("cmd", "ZipLineGetTransactionToken")
            EventManager.addEventTask("ZipLinePaymentAuthTokenDataAvailable", AuthTokenCheckTask("outdoorPay", action))
            EventManager.addEventTask("ZipLinePaymentAuthTokenDataError", PinErrorTask("outdoorPay", action))
            ActionHelper.cloneAction(action, cmdData)
        } else {
            resetSession()
            val cmdData = ActionDataMerger.mergeParentData(JsonData(), action.payload)
            cmdData.putString("cmd", "ZipLineGetPaymentAuthToken")
            EventManager.addEventTask("ZipLinePaymentAuthTokenDataAvailable", PreAuthorizeTask("outdoorPay", action))
            ActionHelper.cloneAction(action, cmdData)
        }
        return action.payload
    }

    /**
     * Reads the timeout minutes as strings, defaulting to 30 indoor and 5 outdoor. toLong throws
     * NumberFormatException on non-numeric text. Example: "10" becomes 10 minutes, which
     * TransactionResultTask turns into 600000 ms.
     */
    private fun loadTimeouts() {
        val appConfigs = ConfigManager.getConfigData()
        val indoorPayTimeout = appConfigs.getStringOrDefault("zipLineIndoorPayTimeout", "30")
        indoorTimeout = indoorPayTimeout.toLong()
        val outdoorPayTimeout = appConfigs.getStringOrDefault("zipLineOutdoorPayTimeout", "5")
        outdoorTimeout = outdoorPayTimeout.toLong()
    }

    /**
     * Clears canceled, reloads timeouts and resets only this track's start time. Any type other
     * than outdoorPay with a non-empty user token is seeded UserTokenNotAvailable.
     */
    fun resetPayment(type: String) {
        canceled = false
        loadTimeouts()
        if (type == "indoorPay") {
            indoorPayStart = -1L
        }
        if (type == "outdoorPay") {
            outdoorPayStart = -1L
        }
        val userToken = DataManager.getInstance().getData("ZipLineUserTokenData")
        if (userToken != null && !userToken.isEmpty && type == "outdoorPay") {
            saveStatus(type, "UserTokenAvailable")
        } else {
            saveStatus(type, "UserTokenNotAvailable")
        }
    }

    /**
     * Applies checkStorePumpData first so the status and failed reflect this response. If the
     * status is Authorized or InProgress, it starts polling the transaction result with both
     * result tasks. Any other status with failed set calls startOutdoorPay again.
     */
    class PayAuthorizedTask constructor(private var type: String, private var action: ActionDispatcher) : EventTask {
        override fun onEvent() {
            ZipLinePayment().checkStorePumpData(type)
            if (ZipLinePayment().readStatus(type) == "Authorized" || ZipLinePayment().readStatus(type) == "InProgress") {
                val cmdData = ActionDataMerger.mergeParentData(JsonData(), action.payload)
                cmdData.putString("cmd", "ZipLineGetTransactionResult")
                EventManager.addEventTask("ZipLineTransactionResultDataAvailable", TransactionResultTask(type, action))
                EventManager.addEventTask("ZipLineTransactionResultDataError", TransactionErrorTask(type, action))
                ActionHelper.runActionInContext(action.page, cmdData, action.activity)
            } else {
                if (failed) {
                    ZipLinePayment().startOutdoorPay(action)
                }
            }
        }
    }

    /**
     * Handles one result response. While the status code is "1" it registers new copies of both
     * tasks and reissues the command, so polling repeats until a final code, expiry, cancel or
     * error.
     */
    class TransactionResultTask constructor(private var type: String, private var action: ActionDispatcher) : EventTask {
        override fun onEvent() {
            // canceled is shared by both tracks, so a cancel of either track stops every pending
            // result task.
            if (canceled) {
                return;
            }
            // The timeout check runs only when a start time was recorded. Example: outdoorTimeout
            // 5 and outdoorPayStart 1000000 expire once now passes 1300000. The start time is
            // reset to -1 so later tasks skip the check.
            if (type == "indoorPay" && indoorPayStart != -1L) {
                val now = System.currentTimeMillis()
                if (now > (indoorPayStart + TimeUnit.MINUTES.toMillis(indoorTimeout))) {
                    ZipLinePayment().saveStatus(type, "Expired");
                    indoorPayStart = -1L;
                    return;
                }
            }
            if (type == "outdoorPay" && outdoorPayStart != -1L) {
                val now = System.currentTimeMillis()
                if (now > (outdoorPayStart + TimeUnit.MINUTES.toMillis(outdoorTimeout))) {
                    ZipLinePayment().saveStatus(type, "Expired");
                    outdoorPayStart = -1L;
                    return;
                }
            }
            val transactionResult = DataManager.getInstance().getData("ZipLineTransactionResultData")
            if (transactionResult == null || transactionResult.isEmpty) {
                ZipLinePayment().saveStatus(type, "Error")
                return
            }
            // A non-zero Error.ID returns without saving a status or polling again.
            if (transactionResult.getStringValue("Error.ID") != "0") {
                return
            }
            // Code "1" keeps polling as InProgress, "2" and "3" both map to Completed, and any
            // other value maps to Error.
            val status = transactionResult.getStringValue("TransactionResult.TransactionStatus")
            if (status == "1") {
                ZipLinePayment().saveStatus(type, "InProgress")
                val cmdData = ActionDataMerger.mergeParentData(JsonData(), action.payload)
                cmdData.putString("cmd", "ZipLineGetTransactionResult")
                EventManager.addEventTask("ZipLineTransactionResultDataAvailable", TransactionResultTask(type, action))
                EventManager.addEventTask("ZipLineTransactionResultDataError", TransactionErrorTask(type, action))
                ActionHelper.runActionInContext(action.page, cmdData, action.activity)
            } else if (status == "2") {
                ZipLinePayment().saveStatus(type, "Completed")
            } else if (status == "3") {
                ZipLinePayment().saveStatus(type, "Completed")
            } else {
                ZipLinePayment().saveStatus(type, "Error")
            }
        }
    }

    /**
     * Saves Error only when no result data is stored; if data exists, the outcome is left to
     * TransactionResultTask. The action is not stored.
     */
    class TransactionErrorTask constructor(private var type: String, action: ActionDispatcher) : EventTask {
        override fun onEvent() {
            val transactionResult = DataManager.getInstance().getData("ZipLineTransactionResultData")
            if (transactionResult != null && !transactionResult.isEmpty) {
                return
            }
            ZipLinePayment().saveStatus(type, "Error")
        }
    }

    /**
     * Polls only from PreAuthorized or InProgress; any other status, including "" for no record,
     * returns without sending a command.
     */
    fun pollIndoorPayResult(action: ActionDispatcher): JsonData {
        if (readStatus("indoorPay") != "PreAuthorized" && readStatus("indoorPay") != "InProgress") {
            return action.payload
        }
        val cmdData = ActionDataMerger.mergeParentData(JsonData(), action.payload)
        cmdData.putString("cmd", "ZipLineGetTransactionResult")
        EventManager.addEventTask("ZipLineTransactionResultDataAvailable", TransactionResultTask("indoorPay", action))
        EventManager.addEventTask("ZipLineTransactionResultDataError", TransactionErrorTask("indoorPay", action))
        ActionHelper.runActionInContext(action.page, cmdData, action.activity)
        return action.payload
    }

    // Payment state shared by all instances and event tasks
    companion object {
        /**
         * Set by checkStorePumpData and read by PayAuthorizedTask to decide whether to restart the
         * outdoor flow.
         */
        var failed = false
        var canceled = false
        /**
         * Epoch milliseconds when the track's timeout window began; -1 means no window.
         */
        var indoorPayStart = -1L
        var outdoorPayStart = -1L
        /**
         * Minutes; loadTimeouts overwrites these on each resetPayment.
         */
        var indoorTimeout = 30L
        var outdoorTimeout = 5L
    }

    /**
     * Only a zero Error.ID changes anything. It saves PreAuthorized and, for indoorPay only,
     * stamps the start time so the indoor timeout counts from token success. Outdoor timing starts
     * later, at pump authorization. Null or failing token data leaves the status as it was.
     */
    private fun checkAuthToken(type: String) {
        val authTokenData = DataManager.getInstance().getData("ZipLinePaymentAuthTokenData")
        if (authTokenData != null) {
            if (authTokenData.getStringValue("Error.ID") == "0") {
                if (type == "indoorPay") {
                    indoorPayStart = System.currentTimeMillis()
                }
                ZipLinePayment().saveStatus(type, "PreAuthorized")
            }
        }
    }
}
