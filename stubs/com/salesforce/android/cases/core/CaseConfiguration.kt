// Stand-in for the configuration types of the support-cases SDK (not served): the community URL,
// the action name and the callbacks that give the hidden form data.
package com.salesforce.android.cases.core

fun interface CaseClientCallbacks {
    fun hiddenFormData(): Map<String, String>
}

class CaseConfiguration private constructor(val communityUrl: String, val actionName: String, val callbacks: CaseClientCallbacks?) {
    class Builder(private val communityUrl: String, private val actionName: String) {
        private var callbacks: CaseClientCallbacks? = null
        fun callbacks(callbacks: CaseClientCallbacks) = apply { this.callbacks = callbacks }
        fun build() = CaseConfiguration(communityUrl, actionName, callbacks)
    }
}
