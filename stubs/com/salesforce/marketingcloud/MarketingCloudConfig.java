// Stand-in for the Salesforce Marketing Cloud push SDK (not served): a plain stand-in that lets
// the app configure it and set its registration; nothing is sent anywhere.
package com.salesforce.marketingcloud;

import android.content.Context;

import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;

public final class MarketingCloudConfig {
    public final String applicationId;

    private MarketingCloudConfig(Builder builder) {
        applicationId = builder.applicationId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String applicationId;

        public Builder setApplicationId(String value) { applicationId = value; return this; }
        /**
         * These setters ignore their values and keep nothing, unlike the SDK's builder, which
         * carries them into the config it builds.
         */
        public Builder setAccessToken(String value) { return this; }
        public Builder setSenderId(String value) { return this; }
        public Builder setMarketingCloudServerUrl(String value) { return this; }
        public Builder setMid(String value) { return this; }
        public Builder setNotificationCustomizationOptions(NotificationCustomizationOptions value) { return this; }
        public Builder setInboxEnabled(boolean value) { return this; }
        public Builder setAnalyticsEnabled(boolean value) { return this; }
        public Builder setDelayRegistrationUntilContactKeyIsSet(boolean value) { return this; }

        public MarketingCloudConfig build(Context context) {
            return new MarketingCloudConfig(this);
        }
    }
}
