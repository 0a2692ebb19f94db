/*
 * Runs a points redemption as a chain of event-driven requests. runRedeemPoints registers handlers
 * for the redeem outcome and starts the REDEEMPOINTS fetch; on success, a transaction-detail
 * request is sent using the returned authId. A successful detail response triggers catalog and
 * member-balance refreshes and marks the action successful, while detail errors are retried once a
 * second through the poller. The retry count lives in the companion's step field, which every task
 * shares, so RedeemPointsTask resets it before polling starts.
 */
package app.rewards

import android.os.Handler
import android.os.Looper
import app.data.DataManager
import app.data.ResponseDataLoader
import app.datepicker.ActionDataMerger.Companion as ActionDataMerger
import app.datepicker.ActionHelper
import app.data.JsonData as Data
import com.quaridor.ccmd.data.tools.TemplateUtils
import com.quaridor.ccmd.ui.ActionDispatcher
import com.pdi.common.event.EventManager
import com.pdi.common.event.EventTask

class RedeemPointsHandler : DataLoaderBase()
{
    /**
     * Returns the payload at once, and the outcome arrives later through the two events, whose
     * tasks are registered before the fetch starts so an outcome has a task to reach.
     */
    fun runRedeemPoints(action: ActionDispatcher): Data
    {
        EventManager.addEventTask("RedeemPointsDataAvailable", RedeemPointsTask(action))
        EventManager.addEventTask("RedeemPointsDataError", FailureTask(action))

        var activity = action.activity
        var payload = action.payload

        fetchData(
            activity,
            "REDEEMPOINTS",
            payload,
            ResponseDataLoader())

        return action.payload
    }

    class RedeemPointsTask(private val mAction : ActionDispatcher) : EventTask
    {
        override fun onEvent()
        {
            // Resets the shared retry counter for this redemption, since the poller counts upward
            // from it.
            step = 0

            // TODO why not merge in right away?
            val getTransactionDetail = Data()
            getTransactionDetail.putString("cmd", "GETTRANSACTIONDETAIL")

            val pathParams = Data()
            // Resolves the reference id from the authId field of RedeemPointsData through template
            // expansion.
            val referenceId = TemplateUtils.expandTemplateWith("|~ RedeemPointsData.authId ~|", null)
            pathParams.putString("referenceId", referenceId)
            getTransactionDetail.putData("pathParams", pathParams)
            getTransactionDetail.putBoolean("suppressProgress", true)

            EventManager.addEventTask("TransactionDetailDataAvailable", TransactionDetailsAvailableTask(mAction))
            EventManager.addEventTask("TransactionDetailDataError", TransactionDetailsPoller(mAction))

            // Dispatches the detail request through a clone of the original action, with a payload
            // built fresh here rather than merged from the parent.
            ActionHelper.cloneAction(mAction, getTransactionDetail)
        }
    }

    class FailureTask(private val mAction: ActionDispatcher) : EventTask
    {
        override fun onEvent()
        {
            // In this file it is registered only for RedeemPointsDataError, so transaction-detail
            // errors never reach it.
            mAction.setStatus("failed")
        }
    }

    class TransactionDetailsAvailableTask(private val mAction : ActionDispatcher) : EventTask
    {
        // TODO: if we don't reset the polling counter, after this we're already over the limit for the next transaction
        override fun onEvent()
        {
            // A null dataset or a response other than SUCCESS, compared without regard to case,
            // does nothing here and leaves the action's status to the poller.
            var transactionDetailData = DataManager.getInstance().getData("TransactionDetailData")
            if (transactionDetailData != null)
            {
                // If we've got a successful dataset, continue on to complete the flow
                var responseCode = transactionDetailData.getStringOrEmpty("responseCode")
                if (responseCode.equals("SUCCESS", ignoreCase = true))
                {
                    // Both follow-up requests copy the parent payload and hide the progress
                    // indicator; GETCATALOG also asks that the selection index not be cleared.
                    val getCatalog = ActionDataMerger.mergeParentData(Data(), mAction.payload)
                    getCatalog.putString("cmd", "GETCATALOG")
                    getCatalog.putBoolean("skipSelectionIndexClearance", true)
                    getCatalog.putBoolean("suppressProgress", true)

                    ActionHelper.cloneAction(mAction, getCatalog)

                    val getMemberBalance = ActionDataMerger.mergeParentData(Data(), mAction.payload)
                    getMemberBalance.putString("cmd", "GETMEMBERBALANCE")
                    getMemberBalance.putBoolean("suppressProgress", true)

                    ActionHelper.cloneAction(mAction, getMemberBalance)

                    // Clearing both detail events once the flow completes stops any later poller
                    // or success handling for this transaction.
                    EventManager.clearEvent("TransactionDetailDataError")
                    EventManager.clearEvent("TransactionDetailDataAvailable")

                    mAction.setStatus("success")
                }
            }
        }
    }

    class TransactionDetailsPoller(private val mAction : ActionDispatcher) : EventTask
    {
        override fun onEvent()
        {
            // The counter is shared, so the first detail error after RedeemPointsTask's reset
            // brings it to 1.
            step++

            val transactionDetailData = DataManager.getInstance().getData("TransactionDetailData")
            // A missing dataset or a non-SUCCESS response retries while step
            // is 1 to 5, so there are at most five retries after the first request. At step 6
            // polling stops and the action is marked successful.
            if ((transactionDetailData == null || !transactionDetailData.getStringOrEmpty("responseCode").equals("SUCCESS", ignoreCase = true)) && step <= 5)
            {
                val getTransactionDetailsData = Data()
                getTransactionDetailsData.putString("cmd", "GETTRANSACTIONDETAIL")

                val pathParams = Data()
                val referenceId = TemplateUtils.expandTemplateWith("|~ RedeemPointsData.authId ~|", null)
                pathParams.putString("referenceId", referenceId)
                getTransactionDetailsData.putData("pathParams", pathParams)
                getTransactionDetailsData.putBoolean("suppressProgress", true)

                // Registers a fresh poller before the delayed request is sent, so that the next
                // detail error carries the count forward.
                EventManager.addEventTask("TransactionDetailDataError", TransactionDetailsPoller(mAction))

                // The retry is posted to the main looper and sent one second later instead of at
                // once.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    ActionHelper.cloneAction(mAction, getTransactionDetailsData)
                }, 1000) // 1 sec
            }
            else
            {
                mAction.setStatus("success")
            }
        }
    }

    companion object
    {
        // Shared by every RedeemPointsHandler and all of its tasks, so overlapping redemptions
        // count against the same value.
        var step : Int = 0
    }
}
