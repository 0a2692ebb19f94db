// Stand-in for the marketing-cloud push SDK (not served; a push service is not rebuilt): the
// configuration the app builds, and a registration whose contact key and attributes are kept in
// memory and shown in the SDK state. No message is sent or received.
package com.salesforce.marketingcloud

import android.app.Application
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.sfmcsdk.PushModule
import org.json.JSONObject

class MarketingCloudConfig private constructor(val applicationId: String, val delayRegistrationUntilContactKeyIsSet: Boolean) {
    class Builder {
        private var applicationId = ""
        private var delayRegistration = false
        fun setApplicationId(id: String) = apply { applicationId = id }
        fun setAccessToken(token: String) = this
        fun setSenderId(id: String) = this
        fun setMarketingCloudServerUrl(url: String) = this
        fun setMid(mid: String) = this
        fun setNotificationCustomizationOptions(options: NotificationCustomizationOptions) = this
        fun setInboxEnabled(enabled: Boolean) = this
        fun setAnalyticsEnabled(enabled: Boolean) = this
        fun setDelayRegistrationUntilContactKeyIsSet(delay: Boolean) = apply { delayRegistration = delay }
        fun build(application: Application) = MarketingCloudConfig(applicationId, delayRegistration)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class MarketingCloudSdk(val config: MarketingCloudConfig) : PushModule {
    val registrationManager = RegistrationManager()

    override val sdkState: JSONObject
        get() = JSONObject().put("RegistrationManager", JSONObject().put("current_registration", registrationManager.current()))

    class RegistrationManager {
        private var contactKey: String? = null
        private val attributes = LinkedHashMap<String, String>()

        fun edit() = Editor()

        fun current(): JSONObject = JSONObject().put("contactKey", contactKey).put("attributes", JSONObject(attributes as Map<*, *>))

        inner class Editor {
            private var key: String? = null
            private val changes = LinkedHashMap<String, String>()
            fun setContactKey(contactKey: String) = apply { key = contactKey }
            fun setAttribute(name: String, value: String) = apply { changes[name] = value }
            fun commit(): Boolean {
                if (key != null) contactKey = key
                attributes.putAll(changes)
                return true
            }
        }
    }
}
