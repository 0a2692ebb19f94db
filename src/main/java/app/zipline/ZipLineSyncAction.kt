package app.zipline

import app.data.DataList
import app.data.DataLoader
import app.data.DataManager
import app.data.JsonData
import app.data.VariableStore
import app.datepicker.ActionHelper
import app.navigation.ZipLineDataLoader
import app.rewards.DataLoaderBase as BaseAction
import com.quaridor.ccmd.ui.ActionDispatcher
import com.pdi.common.event.EventManager
import com.pdi.common.event.EventTask

/**
 * Sync action built on the base loader class (imported here under the alias BaseAction); sync
 * starts a data load and MergeTask finishes it later.
 */
class ZipLineSyncAction: BaseAction() {

    /**
     * Clears the cache if the payload asks for it and registers a data manager under a key derived
     * from the payload. It then dispatches one SYNC command and queues a MergeTask. The merge
     * happens later, when "LocationsDataAvailable" fires, so the returned payload does not yet
     * hold merged data.
     */
    fun sync(action: ActionDispatcher): JsonData {
        DataLoader.companion.instance.clearCacheIfRequested(action.payload)
        val dataManagerKey = DataLoader.companion.instance.getDataManagerKey(action.payload)
        DataLoader.companion.instance.registerDataManager(dataManagerKey, action.payload)

        val syncData = JsonData()
        syncData.putString("cmd", "SYNC")
        val getStoresData = JsonData()
        getStoresData.putString("cmd", "ZipLineGetStores")
        // Both sub-actions take postParams from actionsData, and only when it is present.
        if (action.payload.getObject("actionsData").getObject(
                "postParams") != null){
            getStoresData.putData("postParams", action.payload.getObject(
                "actionsData").getObject("postParams"))
        }
        getStoresData.putString("apiActionsFileName", action.payload.getStringOrEmpty(
            "apiActionsFileName"))

        val getLocationsData = JsonData()
        getLocationsData.putString("cmd", "GETLOCATIONS")
        if (action.payload.getObject("actionsData").getObject(
                "postParams") != null) {
            getLocationsData.putData("postParams", action.payload.getObject(
                "actionsData").getObject("postParams"))
        }
        // Order of syncActions: stores first, then locations.
        syncData.appendData("syncActions", getStoresData)
        syncData.appendData("syncActions", getLocationsData)
        ActionHelper.runActionInContext(action.page, syncData, action.activity)

        // The task keeps the original payload so it can later derive the same data manager key
        // that was registered above.
        EventManager.addEventTask("LocationsDataAvailable", MergeTask(action.payload))
        return action.getPayload()
    }

    /**
     * Loads stores through a ZipLineDataLoader and returns the payload unchanged.
     */
    override fun requestStores(action: ActionDispatcher): JsonData {
        requestData(action.activity, "ZipLineGetStores",
            action.payload, ZipLineDataLoader())
        return action.payload
    }

    /**
     * Merges cached store data into the cached locations once locations become available.
     */
    class MergeTask(private val loadData: JsonData): EventTask {
        override fun onEvent() {
            val stores = DataManager.getInstance().getData("ZipLineStoresData")
            // If either dataset is missing or empty, the task returns without saving anything or
            // updating the action status.
            if (stores == null || stores.isEmpty()){
                return
            }
            val locationsData = DataManager.getInstance().getData(
                "LocationsData")
            if (locationsData == null || locationsData.isEmpty()) {
                return
            }

            // associateBy keeps the last entry for a repeated key: if two stores share StoreCode
            // "A", the second one is used.
            val storesMap = stores.getListWrapper("Stores")
                .associateBy { it.getStringOrEmpty("StoreCode") }
            val locationsMap: Map<String, JsonData> = locationsData.getListWrapper(
                "locations").associateBy { it.getStringOrEmpty(
                "udk")}

            val zipLineStores = DataList()
            // Only stores whose StoreCode equals some location's udk are kept.
            storesMap.filter { (key, value) ->
                locationsMap.containsKey(key)
            }.forEach { entry ->
                // Flag each matching location and attach its ZipLine store data
                val key = entry.key
                val value = entry.value

                locationsMap[key]?.let {
                    it.putString("zipLinePay", "true")
                }

                // Adds to the location's existing derivedData rather than replacing it, so other
                // derived entries survive.
                var derivedData = locationsMap[key]?.getObject("derivedData")
                if (derivedData == null) {
                    derivedData = JsonData()
                }
                derivedData!!.putData("zipLine", value as JsonData?)
                locationsMap[key]?.putData("derivedData", derivedData)

                // Since map keys are unique, each matched location is added to the list once.
                locationsMap[key]?.let { zipLineStores.add(it) }
            }
            // Now, create an array of stores (zipline is active)
            var derivedData = locationsData.getObject("derivedData")
            // Starts a fresh derivedData object when the existing one is absent or empty.
            if (derivedData == null || derivedData.isEmpty()){
                derivedData = JsonData()
            }
            derivedData.putDataListWrapped("zipLineStores", zipLineStores)
            locationsData.putData("derivedData", derivedData)

            // The key is derived from the same payload as in sync, so the merged locations go to
            // the registered slot under the payload's cacheType.
            val dataManagerKey = DataLoader.companion.instance.getDataManagerKey(loadData)
            val cacheType = loadData.getStringOrEmpty("cacheType")
            DataManager.getInstance().put(dataManagerKey, locationsData, cacheType)

            VariableStore.getInstance().removeMatching(dataManagerKey)
            val zipLinePayment = ZipLinePayment()
            zipLinePayment.clearTransactionState()
            // The action is marked "success" only after the merged data has been stored.
            ActionHelper.updateActionStatus(
                loadData.getObject("actionsData"),
                "success")
        }
    }
}
