// Stand-in for the UI entry point of the support-cases SDK (not served): it keeps the configuration
// per application, and its UI client is ready once configured.
package com.salesforce.android.cases.ui

import android.content.Context
import com.salesforce.android.cases.core.CaseConfiguration
import com.salesforce.android.service.common.utilities.control.Async

class CaseUIConfiguration private constructor(val caseConfiguration: CaseConfiguration) {
    companion object {
        @JvmStatic
        fun create(config: CaseConfiguration) = CaseUIConfiguration(config)
    }
}

class CaseUIClient(val configuration: CaseUIConfiguration)

class CaseUI private constructor() {
    var configuration: CaseUIConfiguration? = null
        private set

    fun configure(config: CaseUIConfiguration) = apply { configuration = config }

    fun uiClient(): Async {
        val config = configuration ?: return Async(null, IllegalStateException("CaseUI is not configured"))
        return Async(CaseUIClient(config))
    }

    companion object {
        private val instances = HashMap<Context, CaseUI>()

        @JvmStatic
        fun with(context: Context) = instances.getOrPut(context.applicationContext ?: context) { CaseUI() }
    }
}
