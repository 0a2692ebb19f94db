package com.pdi.common

import com.pdi.common.data.IBindingManager
import com.pdi.common.data.IDataManager
import com.pdi.common.evaluator.IEvaluator
import com.pdi.common.module.Module
import com.pdi.common.util.IUtil

/**
 * The common module. The app hands its shared graph to [init]; the modules then reach the app's
 * data, evaluator and utilities through the companion.
 */
class CommonInit : Module() {
    companion object {
        lateinit var dataManager: IDataManager
        lateinit var evaluator: IEvaluator
        lateinit var util: IUtil
        lateinit var bindingManager: IBindingManager

        @JvmStatic
        fun init(graph: SharedGraph) {
            dataManager = graph.cacheDataManager
            evaluator = graph.conditionEvaluator
            util = graph.appUtils
            bindingManager = graph.bindingSelector
        }
    }
}
