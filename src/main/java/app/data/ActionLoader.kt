/*
 * Runs data-loading actions that are described as JSON. load checks the network, resolves the
 * action, and then does one of two things: it hands inner actions to ActionHelper, or it starts a
 * coroutine. The coroutine checks location and page prerequisites, runs the request and folds the
 * result into the data manager cache. handleLoadResult replaces, merges or clears the cached data
 * under the action's data manager key, fires Available, Error, SUCCESS and FAILURE events, and
 * updates paging state. A handled result or a JSONException ends in a local DATA_LOAD_FINISHED
 * broadcast when an activity is known. Jobs are kept by action name so refreshAction can cancel
 * one.
 */
package app.data

import app.data.DataManager as CacheManager
import app.data.PageTracker.Companion as PageTracker
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.datepicker.ActionHelper
import app.format.Logger
import app.location.CoreLocationManager
import app.member.MemberRequests
import com.quaridor.ccmd.data.tools.AppDataLoader
import com.quaridor.ccmd.ui.CcmdActivity
import com.pdi.common.data.DataLoadHelperInterface
import com.pdi.common.event.EventManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONException

/**
 * The class has no instance members, so every entry point is a companion function called as
 * ActionLoader.load, ActionLoader.refreshAction and so on.
 */
abstract class ActionLoader {

    companion object {

        /**
         * Log tag shared by the error log in loadAction and the verbose log in sendLoadFinished.
         */
        private val tag: String = ActionLoader::class.java.simpleName

        // Running load jobs, keyed by action name
        private val cache = HashMap<String, Job>()

        /**
         * Entry point for one action. Without a network it shows a toast and loads nothing. The
         * activity falls back to the context when that context is a CcmdActivity, and otherwise
         * stays null, which later skips spinner handling and the finished broadcast. loadData is
         * changed in place, so the caller sees the resolved action afterwards.
         */
        fun load(context: Context, activity: CcmdActivity?, loadData: JsonData,dlhi:DataLoadHelperInterface? = null) {
            val ccmdActivity =
                activity ?: (context as? CcmdActivity
                )
            if (!AppDataLoader.isNetworkConnected(context)) {
                Toast.makeText(context,"You are not connected.",Toast.LENGTH_SHORT).show()
                return
            }

            // The resolved action replaces the contents of loadData, so every later key lookup
            // reads the resolved definition rather than the caller's request.
            val action = DataLoader.companion.instance.resolveApiAction(loadData)
            loadData.replaceWith(action)

            // An action flagged innerActions is swapped for its actionsData and run synchronously
            // by ActionHelper. That path skips spinner dismissal, the paging check and job
            // tracking.
            if(loadData.hasKey("innerActions") && loadData.getBoolean("innerActions")){
                val innerAction = loadData.getObject("actionsData")
                loadData.replaceWith(innerAction)
                ActionHelper.runAction(loadData)
                return
            }
            // The spinner is hidden before the paging check, so a load that paging stops below
            // still leaves no spinner showing.
            dismissProgress(ccmdActivity)
            // A PageNumber of -1 from applyPaging means no further page should be loaded. A
            // missing key defaults to 0 and lets the load continue.
            val shouldLoadPage =
                PageTracker.instance.applyPaging(loadData).getIntOrDefault("PageNumber", 0)
            if (shouldLoadPage == -1) return

            // The job is stored under the action name, so a second load with the same name
            // overwrites the entry and refreshAction can then only reach the newest job. The
            // coroutine works on a JsonData rebuilt from the string form of loadData.
            cache[loadData.getStringOrEmpty("actionName")] = GlobalScope.launch {
                runAction(JsonData(loadData.toString()), ccmdActivity,dlhi)
            }


        }

        /**
         * Runs inside the launched coroutine and returns silently when the action has no name or
         * is not a custom data container.
         */
        private fun runAction(apiAction: JsonData, activity: CcmdActivity?,dlhi:DataLoadHelperInterface?) {

            val actionName = apiAction.getStringOrEmpty("actionName")
            if (actionName.isNullOrEmpty()) {
                return
            }
            if (!DataLoader.companion.instance.isCustomDataContainer(apiAction)) {
                return
            }
            val customData = apiAction.getObject("actionsData")
            // Merging actionsData into the action lets flags such as locationRequired and
            // requiredAppPage come from the custom data as well as from the definition.
            apiAction.mergeFrom(customData)
            if (!apiAction.isEmpty) {
                if (apiAction.getBoolean("locationRequired")) {
                    // The location checks run in a fixed order: pending update, then permission
                    // rationale, then unset permission status, then a missing current location.
                    // The first check that applies registers its listener with customData and
                    // returns, so no request is made on that call.
                    CoreLocationManager.run {
                        if (shouldUpdateCurrentLocation()) {
                            registerLocationWaitListener(customData)
                            return
                        }
                        if (activity != null && shouldShowRequestPermissionRationale(activity)) {
                            registerLocationRationaleListener(customData)
                            return
                        }
                        if (isLocationPermissionStatusSet.not()) {
                            registerLocationPermissionListener(customData)
                            return
                        }
                        if (hasCurrentLocation().not()) {
                            registerCurrentLocationListener(customData)
                            return
                        }
                    }
                }
                val requiredRefPages = apiAction.getStringList("requiredAppPage")

                // Each required page that is missing from ContentManager gets an available-event
                // registration, but the load still continues below without waiting for it.
                for (page in requiredRefPages) {
                    if (ContentManager.getInstance().hasElement(page).not()) {
                        AppDataLoader.registerAvailableEvent(page, apiAction)
                    }
                }
            }

            // loadAction is not a suspend function, so runBlocking just runs it on the coroutine's
            // thread until the request and result handling finish.
            runBlocking {
                loadAction(apiAction, activity,dlhi)
            }
        }

        /**
         * Performs the request and routes its result. Only a JSONException is caught here; the
         * caught case still broadcasts load finished with a null response.
         */
        private fun loadAction(
            apiAction: JsonData,
            activity: CcmdActivity?, dlhi:DataLoadHelperInterface?

        ) {

            if (apiAction.isEmpty)
                return
            val actionName = apiAction.getStringOrEmpty("actionName")
            if (actionName.isNullOrEmpty()) return

            // A missing suppressProgress key counts as false, so the page refresh is scheduled
            // unless the action explicitly suppresses progress.
            val sipd = if (apiAction.hasKey("suppressProgress").not())
                false else apiAction.getBoolean("suppressProgress")
            if (activity != null && sipd.not()) {
                activity?.scheduleRefreshPage()
            }
            try {
               // The response may be null. handleLoadResult then fires no success or failure
               // events but still broadcasts load finished.
               val response = MemberRequests.getInstance().executeAction(apiAction,dlhi)
                handleLoadResult(apiAction, response, activity)
            } catch (e: JSONException) {
                Logger.error(tag, "JSONException on loading the API : ${e.message}")
                activity?.hideLoadingSpinner()
                EventManager.executeEvent(actionName + "FAILURE")
                // The failure path passes suppressError straight from the action as the broadcast
                // flag, because there is no response whose code could be checked.
                sendLoadFinished(activity, apiAction.getObject("actionsData"), null, apiAction.getBoolean("suppressError"))
            }

        }

        /**
         * Writes the response into the cache and fires events. broadcastError is set only on the
         * generic branch, so the offers branch always passes false to sendLoadFinished.
         */
        private fun handleLoadResult(
            apiAction: JsonData,
            response: ApiError?,
            activity: CcmdActivity?
        ) {
            activity?.hideLoadingSpinner()

            if (apiAction.isEmpty)
                return
            val actionName = apiAction.getStringOrEmpty("actionName")
            val customData = apiAction.getObject("actionsData")
            var broadcastError = false
            when {
                // GETFROFFERS actions whose LoadType is not "Load" (compared ignoring case) append
                // offers to cached categories. For example, LoadType "LOAD" takes the generic
                // branch and "More" takes the offers merge.
                actionName.contains("GETFROFFERS") && "Load".equals(
                    apiAction.getStringOrEmpty("LoadType"),
                    true
                ).not() -> {
                    if (response != null) {
                        mergeOffers(response, apiAction)
                    }
                }
                else -> {
                    // store with data manager key
                    val dmKey = DataLoader.companion.instance.getDataManagerKey(apiAction)
                    // The data manager is registered with customData before the response is
                    // inspected, so this happens on success, failure and null responses alike.
                    DataLoader.companion.instance.registerDataManager(dmKey, customData)
                    val cacheType = apiAction.getStringOrEmpty("cacheType")
                    val dataMergeType = apiAction.getStringOrEmpty("dataMergeType")
                    val skipSelectionIndexClearance = apiAction.getBooleanOrDefault("skipSelectionIndexClearance",false)
                    broadcastError = apiAction.getBoolean("suppressError")
                    val clearCache = apiAction.getBoolean("clearCacheOnLoad")
                    // clearCacheOnLoad applies only to a LoadType of "Load". It writes null under
                    // the key before the current data is read below.
                    if (clearCache && "Load".equals(
                            apiAction.getStringOrEmpty("LoadType"),
                            true
                        )
                    ) {
                        CacheManager.getInstance().put(dmKey, null, cacheType)
                    }
                    when {
                        response != null && response.isSuccess -> {
                            if (dmKey.isNullOrEmpty().not()) {
                                val currentData = CacheManager.getInstance().getData(dmKey)
                                if (currentData != null) {
                                    // Only the exact value "Normal" replaces the cached data. Any
                                    // other value, including an empty one, deep-merges the
                                    // response into it; this is how later pages accumulate onto
                                    // earlier ones.
                                    if (dataMergeType.isNullOrEmpty().not() && dataMergeType == "Normal") {
                                        // This case is for complete data replace
                                        currentData.replaceWith(response)
                                    } else {
                                        Logger.debug("paginationDebugging", "deepMerging  currentData  :$currentData")
                                        Logger.debug("paginationDebugging", "deepMerging  responseData  :$response")
                                        currentData.mergeFrom(response)
                                    }
                                    FrictionDataHelper.refreshUserData(dmKey, currentData)
                                    CacheManager.getInstance().put(dmKey, currentData, cacheType)
                                    EventManager.executeEvent(dmKey + "Available")
                                    // The page number is taken from the merged data, after it has
                                    // been cached and announced.
                                    PageTracker.instance.storePageNumber(apiAction, currentData)
                                } else {
                                    FrictionDataHelper.refreshUserData(dmKey, response)
                                    // skipSelectionIndexClearance defaults to false. VariableStore
                                    // entries matching the key are then removed when a fresh
                                    // response is first stored, but not when it is merged into
                                    // existing data.
                                    if (skipSelectionIndexClearance.not()){

                                        VariableStore.getInstance().removeMatching(dmKey)
                                    }
                                    CacheManager.getInstance().put(dmKey, response, cacheType)
                                    EventManager.executeEvent(dmKey + "Available")
                                    PageTracker.instance.storePageNumber(apiAction, response)
                                }
                            }
                            // The completed event, signup refresh, success status and SUCCESS
                            // event all run after the cache write, so their listeners read the new
                            // data. They also run when dmKey is empty and nothing was cached.
                            fireCompletedEvent(apiAction)
                            run {
                                ActionHelper.queueSignupRefresh(
                                    actionName,
                                    response,
                                    apiAction.getIntOrDefault("actionId", -1)
                                )
                                ActionHelper.updateActionStatus(
                                    apiAction.getObject("actionsData"),
                                    "success"
                                )
                            }
                            EventManager.executeEvent(actionName + "SUCCESS")

                        }
                        response != null && response.isFailure -> {
                            if (skipSelectionIndexClearance.not()){
                                VariableStore.getInstance().removeMatching(dmKey)
                            }
                            // writeErrorToCache takes precedence over clearCacheOnError. If
                            // neither flag is set, the cached data under the key is left
                            // unchanged.
                            val wektc = apiAction.getBoolean("writeErrorToCache")
                            when {
                                wektc -> {
                                    CacheManager.getInstance().put(dmKey, response, cacheType)
                                }
                                apiAction.getBoolean("clearCacheOnError") -> {
                                    CacheManager.getInstance().put(
                                        dmKey,
                                        JsonData("{}"),
                                        cacheType
                                    )
                                }
                            }
                            // The key-specific Error event is fired before the action-level
                            // FAILURE event.
                            EventManager.executeEvent(dmKey + "Error")
                            EventManager.executeEvent(actionName + "FAILURE")

                        }
                        else -> {
                            // no-op
                        }
                    }
                }
            }
            // Reached for every branch, including a null response or one that is neither success
            // nor failure.
            sendLoadFinished(activity, apiAction.getObject("actionsData"),response,broadcastError)
        }

        /**
         * Fires the action's completedEvent only when the key is present.
         */
        private fun fireCompletedEvent(apiAction: JsonData) {
            if (apiAction.hasKey("completedEvent")) {
                val completedEvent = apiAction.getStringOrEmpty("completedEvent")
                EventManager.executeEvent(completedEvent)
            }
        }

        /**
         * A broadcast needs the activity's application context, so with no activity only a log
         * entry is written. The actionData and responseData extras are optional; suppressError is
         * always set.
         */
        private fun sendLoadFinished(activity: CcmdActivity?, actionsData: JsonData?, response: ApiError?, be: Boolean) {
            if (activity != null) {
                val intent = Intent("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED").apply {
                    if (actionsData != null) {
                        putExtra("actionData", actionsData.toString())
                    }
                    if (response != null) {
                        putExtra("responseData", response.toString())
                    }
                    putExtra("suppressError", shouldSuppressError(be, response, actionsData))
                }
                LocalBroadcastManager.getInstance(activity.applicationContext)
                    .sendBroadcast(intent)
            } else {
                Logger.verbose(
                    tag,
                    "ccmdActivity is null - not able to send data load finished event."
                )
            }
        }

        /**
         * Returns true when the flag is already set. Otherwise it returns true when the response's
         * errorCode equals any entry of actionsData's suppressCodes. For example, a flag of false,
         * codes ["401","403"] and errorCode "403" give true, while errorCode "500" gives false.
         */
        private fun shouldSuppressError(
            be: Boolean,
            response: ApiError?,
            actionsData: JsonData?
        ): Boolean {
            if (be) {
                return true
            }
            if (response != null && actionsData != null) {
                val suppressCodeList = actionsData.getStringList("suppressCodes") ?: return be
                val responseErrorCode = response.errorCode
                for (code in suppressCodeList) {
                    if (responseErrorCode == code) {
                        return true
                    }
                }
            }
            return be
        }

        /**
         * Cancels the job last stored for this action name. An unknown name does nothing, and the
         * map entry is not removed.
         */
        fun refreshAction(actionName: String) {
            cache[actionName]?.cancel()
        }

        /**
         * Delegates to hideProgress; a null activity does nothing.
         */
        fun dismissProgress(activity: CcmdActivity?) {
            hideProgress(activity)
        }

        fun hideProgress(activity: CcmdActivity?) {
            activity?.hideLoadingSpinner()
        }

        /**
         * Appends a page of offers to the one cached category whose id matches
         * queryParams.categoryIds, ignoring case, and copies moreRecordsAvailable from the
         * response. The loop stops at the first match.
         */
        private fun mergeOffers(response: JsonData, apiAction: JsonData) {
            val apiResponse = apiAction.getObject("actionsData")
            val offers = response.getDataListByPath("offers")
            val categoryId =
                apiResponse.getStringValue("queryParams.categoryIds")
            val frOffersDataManagerKey =
                apiResponse.getStringValue("frOffersDataManagerKey")
            val currentOffersData = CacheManager.getInstance().getData(frOffersDataManagerKey)
            val currentCategories = currentOffersData.getDataList("categories")
            for (category in currentCategories) {
                if (category.hasKey("id") &&
                    category.getStringOrEmpty("id")
                        .equals(categoryId, true)
                ) {
                    val offerData = category.getObject("OffersData")
                    val currentOffers = offerData.getDataListByPath("offers")
                    currentOffers.addAll(offers)
                    offerData.setListAtPath("offers", currentOffers)
                    offerData.putStringByPath(
                        "moreRecordsAvailable",
                        response.getStringValue("moreRecordsAvailable")
                    )
                    break
                }
            }
            // The category list is written back and cached even when no category matched, so the
            // Available event still fires with the data unchanged.
            currentOffersData.setListAtPath("categories", currentCategories)
            val dataLoader = DataLoader.companion.instance
            val getFrOffersApiItemData =
                dataLoader.getApiAction("GETFROFFERS")
            // The cache type comes from the GETFROFFERS action definition, not from the action
            // currently running.
            val cacheType = getFrOffersApiItemData.getStringOrEmpty("cacheType")
            CacheManager.getInstance().put(
                frOffersDataManagerKey,
                currentOffersData,
                cacheType
            )
            PageTracker.instance.storePageNumber(apiAction, currentOffersData)
            EventManager.executeEvent(frOffersDataManagerKey + "Available")
        }
    }
}
