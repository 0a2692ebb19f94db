// Stand-in for the Salesforce Marketing Cloud push SDK (not served): a plain stand-in that lets
// the app configure it and set its registration; nothing is sent anywhere.
package com.salesforce.marketingcloud;

import com.salesforce.marketingcloud.sfmcsdk.PushModuleInterface;
import com.salesforce.marketingcloud.registration.RegistrationManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class MarketingCloudSdk implements PushModuleInterface {
    private final MarketingCloudConfig config;
    private final RegistrationManager registrationManager = new RegistrationManager();

    public MarketingCloudSdk(MarketingCloudConfig config) {
        this.config = config;
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    /** The registration as the SDK reports it: {"RegistrationManager":{"current_registration":{...}}}. */
    public JSONObject getSdkState() {
        try {
            JSONObject registration = new JSONObject();
            registration.put("applicationId", config.applicationId);
            registration.put("contactKey", registrationManager.getContactKey());
            registration.put("attributes", new JSONObject(registrationManager.getAttributes()));
            JSONObject manager = new JSONObject();
            manager.put("current_registration", registration);
            JSONObject state = new JSONObject();
            state.put("RegistrationManager", manager);
            return state;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
