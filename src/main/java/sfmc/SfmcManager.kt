/*
 * Wires the Marketing Cloud push SDK and the Salesforce case-publishing UI into the app.
 * initializeSfmc reads the SDK settings from app config templates. If the application id is
 * missing, it defers itself by registering SfmcInitTask for a config-available event, and that
 * task runs it again later. Once the SDK reports success, the stored UserData is sent as the
 * contact key by setIdentityFromUserData, which also registers SfmcLogoutTask so that a logout
 * event replaces the contact key through requestSdkSetup. openSupportCase works apart from all
 * this: it builds a case configuration from static content and reports the result through the
 * ActionDispatcher's status and load data.
 */
package sfmc

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.data.DataManager
import app.data.JsonData
import app.datepicker.ViewUtils2
import app.format.Logger
import com.quaridor.ccmd.data.tools.TemplateUtils
import com.quaridor.ccmd.ui.ActionDispatcher
import com.quaridor.ccmd.ui.CcmdActivity
import com.quaridor.suteyoil.R
import com.pdi.common.event.EventManager
import com.pdi.common.event.EventTask
import com.salesforce.android.cases.core.CaseClientCallbacks
import com.salesforce.android.cases.core.CaseConfiguration
import com.salesforce.android.cases.ui.CaseUI
import com.salesforce.android.cases.ui.CaseUIClient
import com.salesforce.android.cases.ui.CaseUIConfiguration
import com.salesforce.android.cases.ui.internal.features.publisher.CasePublisherActivity
import com.salesforce.android.service.common.utilities.control.Async
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.notifications.NotificationManager
import com.salesforce.marketingcloud.sfmcsdk.InitializationStatus
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig
import java.util.HashMap
import java.util.Random

/**
 * Never instantiated for its own sake; all behaviour lives in the companion's static-style
 * functions and the two nested EventTask classes.
 */
abstract class SfmcManager {

    companion object {

        private val TAG = SfmcManager::class.java.simpleName

        /**
         * Both configs are reloaded on every openSupportCase call with a non-null context, so the
         * hidden-field callback always reads the latest static content.
         */
        private lateinit var generalConfig: JsonData
        private lateinit var hiddenFieldsConfig: JsonData


        /**
         * Receives the SDK's initialization result; status 1 is treated as success and -1 as
         * failure, and any other value falls through with no action.
         */
        object InitStatusHandler : (InitializationStatus) -> Unit {
            override operator fun invoke(status: InitializationStatus) {
                when (status.status) {
                    1 -> {
                        Logger.verbose("SFMC_TAG", "SetIdentity after SFMC initialization success.")
                        val userData = DataManager.getInstance().getData("UserData")
                        // Identity is set only when UserData exists and is non-empty; a user who
                        // is not yet loaded gets no contact key here, so registration stays
                        // delayed.
                        if (userData != null && userData.isEmpty() == false)
                            setIdentityFromUserData(userData)
                        Logger.verbose("SFMC", "Marketing Cloud initialization successful.")
                    }

                    -1 -> {
                        Logger.error("SFMC", "Marketing Cloud initialization failed.  Exiting Learning App with exception.")
                        // Throwing here lets the failure escape from the configure callback
                        // instead of leaving the SDK half-configured.
                        throw RuntimeException("Init failed")
                    }
                }
            }
        }

        /**
         * Initializes the SFMC SDK with the given application.
         * @param application - Application Context.
         * @see Application
         */
        fun initializeSfmc(application: Application) {
            // An empty JsonData is passed, so each CurrentAppConfig template resolves only from
            // whatever the template engine itself can reach, not from any local data.
            val dynamicData = JsonData()
            val sfApplicationId = TemplateUtils.expandTemplateWith("|~ CurrentAppConfig.SFMCApplicationId ~|", dynamicData)
            val sfAccessToken = TemplateUtils.expandTemplateWith("|~ CurrentAppConfig.SFMCAccessToken ~|", dynamicData)
            val sfSenderId = TemplateUtils.expandTemplateWith("|~ CurrentAppConfig.SFMCSenderId ~|", dynamicData)
            val sfMarketingCloudServerUrl = TemplateUtils.expandTemplateWith("|~ CurrentAppConfig.SFMCMarketingCloudServerUrl ~|", dynamicData)
            val sfMid = TemplateUtils.expandTemplateWith("|~ CurrentAppConfig.SFMCMid ~|", dynamicData)

            Logger.verbose("SFMC", "sFMCApplicationId = ${sfApplicationId}")
            // The access token is masked: the log shows an empty value when it is missing and
            // "****" otherwise, so the secret never reaches the log.
            Logger.verbose("SFMC", "sFMCAccessToken = ${if (sfAccessToken.isNullOrEmpty()) "" else "****"}")
            Logger.verbose("SFMC", "sFMCSenderId = ${sfSenderId}")
            Logger.verbose("SFMC", "sFMCMarketingCloudServerUrl = ${sfMarketingCloudServerUrl}")
            Logger.verbose("SFMC", "sFMCMid = ${sfMid}")

            // An empty application id is the signal that config has not arrived yet; it takes the
            // else branch, which defers setup instead of configuring the SDK with blank values.
            if (sfApplicationId.isNotEmpty()) {
                val moduleConfigBuilder = SFMCSdkModuleConfig.Builder()

                val marketingCloudConfigBuilder = MarketingCloudConfig.builder()
                    .setApplicationId(sfApplicationId)
                    .setAccessToken(sfAccessToken)
                    .setSenderId(sfSenderId)
                    .setMarketingCloudServerUrl(sfMarketingCloudServerUrl)
                    .setMid(sfMid)
                    .setNotificationCustomizationOptions(
                        NotificationCustomizationOptions.create(
                            R.mipmap.ic_launcher,
                            { context, message ->
                                val updatedIntentFlags = 0
                                // A random request code makes each notification's PendingIntent
                                // distinct, so FLAG_UPDATE_CURRENT does not overwrite the extras
                                // of an earlier notification that is still shown.
                                val requestCode = Random().nextInt()

                                val url = message.url()
                                Logger.verbose("SFMC", "PushNotification url = $url")

                                // A message with a URL opens it through an ACTION_VIEW intent,
                                // while one without a URL falls back to launching CcmdActivity;
                                // both are tagged launchFrom=PushNotification so the receiver can
                                // tell where the launch came from.
                                if (!url.isNullOrEmpty()) {
                                    var uri = Uri.parse(url)

                                    Intent("android.intent.action.VIEW", uri).run {
                                        data = Uri.parse(url)
                                        putExtra("launchFrom", "PushNotification")
                                        // FLAG_IMMUTABLE is required by the platform when
                                        // targeting Android 12 and later; the empty
                                        // updatedIntentFlags adds nothing to the combination.
                                        return@create PendingIntent.getActivity(context, requestCode, this, updatedIntentFlags or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                                    }
                                } else {
                                    Intent(context, CcmdActivity::class.java).run {
                                        putExtra("launchFrom", "PushNotification")
                                        return@create PendingIntent.getActivity(context, requestCode, this, updatedIntentFlags or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                                    }
                                }
                            }, { context, message -> NotificationManager.createDefaultNotificationChannel(context) }
                        )
                    )
                    .setInboxEnabled(true)
                    .setAnalyticsEnabled(true)
                    .setDelayRegistrationUntilContactKeyIsSet(true)

                // With delayed registration enabled above, the SDK holds back device registration
                // until setIdentityFromUserData supplies a contact key.
                val marketingCloudConfig = marketingCloudConfigBuilder.build(application)

                moduleConfigBuilder.setPushModuleConfig(marketingCloudConfig)

                // Configure Request
                SFMCSdk.configure(
                    application,
                    moduleConfigBuilder.build()
                ) {
                    // configure is asynchronous; InitStatusHandler runs once the SDK reports,
                    // possibly after this method has returned.
                    InitStatusHandler.invoke(it)
                }
            } else {
                Logger.verbose("SFMC", "SFMCApplicationId not available. SFMC SDK not initialized. Will initialize when SFMC config available. ");
                // SfmcInitTask calls initializeSfmc again when the event fires, so the templates
                // are re-read at that point and setup either succeeds or defers once more.
                EventManager.addEventTask("AppConfigurationSFMCConfigAvailable", SfmcInitTask(application))
            }
        }

        /**
         * Returns action.loadData in every path; only the status differs. A null context, empty
         * general config or empty hidden-field config all end at the fallback below, while an
         * empty community URL returns early without setting any status.
         */
        fun openSupportCase(action: ActionDispatcher, activityContext: Context?) : JsonData {
            if (activityContext != null) {
                generalConfig = ViewUtils2.getAppPageItemsData("|~ StaticContent.SalesforceConfiguration.GeneralConfiguration.Settings ~|")
                hiddenFieldsConfig = ViewUtils2.getAppPageItemsData("|~ StaticContent.SalesforceConfiguration.SalesforceHiddenFields.Settings ~|")
                var salesforceAppCommunityURL = TemplateUtils.expandTemplate("|~ CurrentAppConfig.salesforceCommunityURL ~|")
                var salesforceAppSnapinActionName = TemplateUtils.expandTemplate("|~ CurrentAppConfig.salesforceSnapinActionName ~|")


                if (!salesforceAppCommunityURL.isEmpty()) {
                    if (!generalConfig.isEmpty()) {
                        if (!hiddenFieldsConfig.isEmpty()) {
                            // Configure the CaseClient
                            // Include callbacks to provide hidden form data
                            val callbacks = CaseClientCallbacks {
                                // Map a set of hidden form data
                                val hiddenData: MutableMap<String, String> = HashMap()
                                // Example: {"A":"x","B":"","FP_Account_ID__c":""} produces {A=x,
                                // FP_Account_ID__c=N/A}. Empty values are dropped, apart from the
                                // account id, which is kept as N/A.
                                val hiddenFieldsKeys = hiddenFieldsConfig.keys()
                                while (hiddenFieldsKeys.hasNext()) {
                                    val hiddenFieldsKey = hiddenFieldsKeys.next() as String
                                    var hiddenFieldsValue = hiddenFieldsConfig.getStringOrEmpty(hiddenFieldsKey)
                                    // An empty FP_Account_ID__c falls back to N/A
                                    if (hiddenFieldsValue.isEmpty() && hiddenFieldsKey.equals("FP_Account_ID__c"))
                                        hiddenFieldsValue = "N/A"
                                    if (hiddenFieldsValue.isNotEmpty()) {
                                        hiddenData[hiddenFieldsKey] = hiddenFieldsValue
                                    }
                                }
                                hiddenData
                            }
                            val config = CaseConfiguration.Builder(salesforceAppCommunityURL, salesforceAppSnapinActionName)
                                .callbacks(callbacks)
                                .build()

                            // Configure the UIClient
                            val uiConfig = CaseUIConfiguration.create(config)
                            // The UI must be configured on CaseUI before uiClient() is requested
                            // below, or the client would not carry the case configuration and
                            // hidden-field callbacks.
                            CaseUI.with(activityContext)
                                .configure(uiConfig)

                            val publisherLauncher: (Async, CaseUIClient) -> Unit =
                                // Will start a new Activity to host the publisher view
                                { async, uiClient ->
                                    val intent = Intent(activityContext, CasePublisherActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    activityContext.startActivity(intent)
                                }

                            CaseUI.with(activityContext).uiClient()
                                .onResult(publisherLauncher)
                                .onError { async, throwable -> /* todo handle errored */ }
                                .onComplete { async -> /* todo handle completion */ }
                            // Success is recorded as soon as the client callbacks are registered,
                            // before the publisher activity is actually launched.
                            action.setStatus("success")
                        }
                    }
                } else {
                    return action.loadData
                }
            }
            // The status is set to failed only when actionState is still empty, so a success set
            // above is not overwritten.
            if (action.actionState.isEmpty())
                action.setStatus("failed")
            val payload = action.loadData
            return payload
        }

        /**
         * Runs on the logout event. It replaces the current contact key with the fixed value below
         * and logs the resulting registration and manager states for diagnosis.
         */
        fun requestSdkSetup() {
            SFMCSdk.requestSdk {
                it.mp {
                    // Setting dummy contact key = 000000
                    val registrationEditor = (it as MarketingCloudSdk).registrationManager.edit()
                    registrationEditor.setContactKey("000000")
                    val dummyRegistrationStatus = registrationEditor.commit()
                    Logger.verbose("SFMC", "Logout Dummy Registration Status = $dummyRegistrationStatus")

                    // optJSONObject returns null for a missing section, so this logs "null"
                    // instead of throwing when the state has no registration yet.
                    val rs = it.sdkState.optJSONObject("RegistrationManager")?.optJSONObject("current_registration")
                    Logger.verbose("SFMC", "Logout Dummy Registration = $rs")

                    val sdkState = JsonData(it.sdkState.toString())
                    val notificationManager = sdkState.getObject("NotificationManager")
                    val pushMessageManager = sdkState.getObject("PushMessageManager")

                    Logger.debug("SFMC", "Logout SDK state Notification Manager = : $notificationManager")
                    Logger.debug("SFMC", "Logout SDK state Push Message Manager = : $pushMessageManager")
                }
            }
        }

        /**
         * Sets the account number of the user
         */
        fun setIdentityFromUserData(userData: JsonData) {
            // Templates resolve against the supplied userData, so an account number or last name
            // missing from it yields an empty string.
            val accountNumber = TemplateUtils.expandTemplateWith("|~ Local.accountNumber ~|", userData)
            val lastName = TemplateUtils.expandTemplateWith("|~ Local.lastName ~|", userData)
            Logger.verbose("SFMC", "accountNumber = $accountNumber")
            Logger.verbose("SFMC", "LastName = $lastName")
            if (accountNumber.isNotEmpty()) {
                SFMCSdk.requestSdk {
                    it.mp {
                        // Sets the accountNumber for Contact Key.
                        val registrationEditor = (it as MarketingCloudSdk).registrationManager.edit()
                        // The account number becomes the contact key, which releases the
                        // registration held back by setDelayRegistrationUntilContactKeyIsSet.
                        registrationEditor.setContactKey(accountNumber)
                        registrationEditor.setAttribute("LastName", lastName)
                        val registrationStatus = registrationEditor.commit()
                        Logger.verbose("SFMC", "Registration Status = $registrationStatus")

                        val rs = it.sdkState.optJSONObject("RegistrationManager")?.optJSONObject("current_registration")
                        Logger.verbose("SFMC", "Current Registration = $rs")

                        val sdkState = JsonData(it.sdkState.toString())
                        val notificationManager = sdkState.getObject("NotificationManager")
                        val pushMessageManager = sdkState.getObject("PushMessageManager")

                        Logger.verbose("SFMC", "SDK state Notification Manager = : $notificationManager")
                        Logger.verbose("SFMC", "SDK state Push Message Manager = : $pushMessageManager")
                    }
                }
                // The logout task is registered only after a real contact key has been set, so
                // requestSdkSetup runs only for users who were identified.
                EventManager.addEventTask("LogoutEvent", SfmcLogoutTask())
            }
            else {
                Logger.verbose("SFMC", "account number is empty - not setting the contact key.")
            }
        }
    }

    /**
     * Runs deferred initialization; it keeps the Application so initializeSfmc can be retried when
     * the config event fires.
     */
    class SfmcInitTask(application: Application) : EventTask {

        private val application: Application

        init {
            this.application = application
        }

        override fun onEvent() {
            Logger.verbose("SFMC", "SFMC config available now. Initializing SFMC SDK...");
            // Initialize SFMC
            initializeSfmc(application)
        }
    }

    /**
     * Fired on LogoutEvent; it delegates to requestSdkSetup to replace the signed-in user's
     * contact key.
     */
    class SfmcLogoutTask() : EventTask {
        override fun onEvent() {
            requestSdkSetup()
        }
    }
}
