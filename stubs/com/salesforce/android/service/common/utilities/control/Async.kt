// Stand-in for the async result holder of the support-cases SDK (not served): a result or an
// error that is already there, handed to the handlers as they are added.
package com.salesforce.android.service.common.utilities.control

class Async(private val result: Any?, private val error: Throwable? = null) {
    @Suppress("UNCHECKED_CAST")
    fun <T> onResult(handler: (Async, T) -> Unit) = apply { if (error == null) handler(this, result as T) }
    fun onError(handler: (Async, Throwable) -> Unit) = apply { error?.let { handler(this, it) } }
    fun onComplete(handler: (Async) -> Unit) = apply { handler(this) }
}
