package app.rewards

import app.data.DataLoader
import app.data.DataManager
import app.data.JsonData
import com.pdi.common.data.DataLoadHelperInterface
import com.quaridor.ccmd.ui.ActionDispatcher
import com.quaridor.ccmd.ui.CcmdActivity

/**
 * Base of the classes that start API actions with their own load helper. Each load form runs the
 * named API action through DataLoader, which sends it with the given helper.
 */
open class DataLoaderBase {

    fun load(activity: CcmdActivity?, apiName: String, loadData: JsonData, helper: DataLoadHelperInterface) {
        DataLoader.companion.instance.executeApiWithHelper(activity, apiName, loadData, helper)
    }

    fun fetchData(activity: CcmdActivity?, apiName: String, loadData: JsonData, helper: DataLoadHelperInterface) =
        load(activity, apiName, loadData, helper)

    fun requestData(activity: CcmdActivity?, apiName: String, loadData: JsonData, helper: DataLoadHelperInterface) =
        load(activity, apiName, loadData, helper)

    fun executeCommand(activity: CcmdActivity?, apiName: String, loadData: JsonData, helper: DataLoadHelperInterface) =
        load(activity, apiName, loadData, helper)

    /**
     * Reads a cached value by its "Object.Field" path; a missing object or field gives "".
     */
    fun lookup(path: String): String = DataManager.getInstance().getValue(path)

    open fun requestStores(action: ActionDispatcher): JsonData = action.payload
}
