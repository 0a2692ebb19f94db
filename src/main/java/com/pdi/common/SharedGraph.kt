package com.pdi.common

import com.pdi.common.data.IBindingManager
import com.pdi.common.data.IDataManager
import com.pdi.common.evaluator.IEvaluator
import com.pdi.common.util.IUtil

/**
 * The app's implementations that the modules work through, handed over once at start.
 */
class SharedGraph(
    val cacheDataManager: IDataManager,
    val conditionEvaluator: IEvaluator,
    val appUtils: IUtil,
    val bindingSelector: IBindingManager,
)
