/*
 * Sets up process-wide state when the app starts. onCreate stores the instance and registers
 * shared implementations with the common module. It then initializes analytics, networking,
 * caches, configuration, credentials and content in a fixed sequence on the calling thread. Font
 * and module loading are launched on a background coroutine scope whose failures are only logged,
 * so they can finish after onCreate returns. Named performance traces are kept in a map so that a
 * later stopTrace call with the same name finds the trace started earlier.
 */
package com.quaridor.ccmd.application

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import app.bridge.AppUtilities
import app.bridge.BindingSelector
import app.bridge.CacheDataManager
import app.bridge.ExpressionEvaluator
import app.bridge.ModuleLoader
import app.data.BranchDeepLink
import app.data.ConfigManager
import app.data.ContentManager
import app.data.DataManager
import app.data.DualCache
import app.data.DataLoader as ServiceClientHolder
import app.data.VariableStore
import app.datepicker.ActionRegistry
import app.credentials.CredentialsHolder
import app.auth.ApiClient
import app.format.DimensionValue
import app.format.ImageLoader
import app.format.Logger
import app.member.Analytics
import app.member.AnalyticsTracker
import app.member.MemberRequests
import app.perf.PerfTracer
import com.quaridor.ccmd.data.tools.ExpressionEvaluator as Bootstrap
import app.ui.FontLoader
import com.google.firebase.perf.metrics.Trace
import com.pdi.common.CommonInit
import com.pdi.common.SharedGraph
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import sfmc.SfmcManager

class CcmdApplication : Application() {

    var enabled: Boolean = false

    private val traces = HashMap<String?, Trace>()

    /**
     * Created on first use inside onCreate. The SupervisorJob keeps one failed background task
     * from cancelling the other, and LoggingExceptionHandler logs any uncaught exception from
     * these coroutines.
     */
    private val scope: CoroutineScope by lazy {
        CoroutineScope(
            SupervisorJob() + Dispatchers.Default + LoggingExceptionHandler(CoroutineExceptionHandler)
        )
    }

    private fun initSharedGraph() {
        // Shares this app's implementations with the common module.
        CommonInit.init(
            SharedGraph(
                cacheDataManager = CacheDataManager(),
                conditionEvaluator = ExpressionEvaluator(),
                appUtils = AppUtilities(),
                bindingSelector = BindingSelector()
            )
        )
    }


    fun startTrace(n: String?) {
        val tracer = PerfTracer.getInstance()

        // The name must be non-null here, since the non-null assertion throws otherwise. Starting
        // a second trace under an existing name replaces the map entry, so stopTrace can only
        // reach the newest one.
        var trace = tracer.newTrace(n!!)
        trace.start()

        traces[n] = trace
    }

    fun stopTrace(n: String?) {

        // Names that were never started are ignored rather than raising an error.
        if (traces.containsKey(n)) {
            traces[n]!!.stop()
        }
    }

    companion object {
        private val TAG = CcmdApplication::class.java.simpleName

        var instance: CcmdApplication? = null

        @JvmStatic
        fun getVersionName(context: Context): String {
            var versionName = ""
            try {
                val packageInfo =
                    context.packageManager.getPackageInfo(context.packageName, 0)
                // A missing package or a null versionName both leave the result as an empty
                // string.
                versionName = packageInfo.versionName ?: versionName
            } catch (e: PackageManager.NameNotFoundException) {
                // Unknown package: fall back to an empty version name.
            }
            return versionName
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Set before any other initialization so that code reached during the steps below can
        // already read instance.
        instance = this

        initSharedGraph()

        // Init Branch and Analytics
        BranchDeepLink.Companion.initBranch(this@CcmdApplication)
        Analytics.getInstance().init(this@CcmdApplication)
        AnalyticsTracker.getInstance().init(this@CcmdApplication)

        // Init Networking
        ApiClient.getInstance().initialize(this@CcmdApplication)
        DataManager.getInstance().init(this@CcmdApplication)

        // Init Variable Store
        VariableStore.getInstance().checkEmpty()

        // Init Cache
        DualCache.getInstance().clear()
        // The cache is cleared before the resizes, so both named regions start empty on every
        // launch.
        DualCache.getInstance().resize("page", 1024)
        DualCache.getInstance().resize("session", 2048)

        // Init Member Requests
        MemberRequests.getInstance().initialize(this)

        // Init Image Loading
        ImageLoader.getInstance().init(this@CcmdApplication)

        // Config (Config Manager)
        ConfigManager.store.init(this, false)

        // Load credentials
        CredentialsHolder.getInstance().load()

        // Init DimensionValue with display metrics
        DimensionValue.setDisplayMetrics(resources.displayMetrics)

        // Runs on Dispatchers.Default, so onCreate continues with the remaining setup without
        // waiting for the fonts to load.
        scope.launch {
            FontLoader.loadFonts(this@CcmdApplication)
        }
        ActionRegistry.getInstance().clear()
        ContentManager.getInstance().init(this, this)
        Bootstrap.initialize()
        ServiceClientHolder.companion.getInstance().initialize(this)

        SfmcManager.initializeSfmc(this)

        scope.launch {
            ModuleLoader.initModules(this@CcmdApplication)
        }

    }

    /**
     * Constructed with the CoroutineExceptionHandler key, so it fills the exception-handler slot
     * of the scope's context and receives uncaught failures from coroutines launched there.
     */
    private class LoggingExceptionHandler(key: CoroutineContext.Key<*>) :
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.error("CCMDApp", "CcmdApplication Exception = $exception")
        }
    }
}
