// Stand-in for the marketing-cloud SDK's entry point (not served; a push service is not rebuilt):
// configure keeps the push module it is given and reports success; requestSdk hands the configured
// SDK to the caller, and nothing before configure.
package com.salesforce.marketingcloud.sfmcsdk

import android.app.Application
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import org.json.JSONObject

interface PushModule {
    val sdkState: JSONObject
}

class InitializationStatus(val status: Int)

class SFMCSdkModuleConfig private constructor(val pushModuleConfig: MarketingCloudConfig?) {
    class Builder {
        private var push: MarketingCloudConfig? = null
        fun setPushModuleConfig(config: MarketingCloudConfig) = apply { push = config }
        fun build() = SFMCSdkModuleConfig(push)
    }
}

class SFMCSdk private constructor(private val push: MarketingCloudSdk?) {
    fun mp(block: (PushModule) -> Unit) {
        push?.let(block)
    }

    companion object {
        private var instance: SFMCSdk? = null

        @JvmStatic
        fun configure(application: Application, config: SFMCSdkModuleConfig, onStatus: (InitializationStatus) -> Unit) {
            instance = SFMCSdk(config.pushModuleConfig?.let { MarketingCloudSdk(it) })
            onStatus(InitializationStatus(1))
        }

        @JvmStatic
        fun requestSdk(block: (SFMCSdk) -> Unit) {
            instance?.let(block)
        }
    }
}
