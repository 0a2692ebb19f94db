// Stand-in for the Salesforce Marketing Cloud push SDK (not served): a plain stand-in that lets
// the app configure it and set its registration; nothing is sent anywhere.
package com.salesforce.marketingcloud;

import android.content.Context;

import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;

public final class MarketingCloudConfig {
    public final String applicationId;
    public final String senderId;
    public final String marketingCloudServerUrl;
    public final String mid;
    public final boolean delayRegistrationUntilContactKeyIsSet;
    public final NotificationCustomizationOptions notificationCustomizationOptions;

    private MarketingCloudConfig(Builder builder) {
        applicationId = builder.applicationId;
        senderId = builder.senderId;
        marketingCloudServerUrl = builder.marketingCloudServerUrl;
        mid = builder.mid;
        delayRegistrationUntilContactKeyIsSet = builder.delayRegistration;
        notificationCustomizationOptions = builder.notificationOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String applicationId;
        private String accessToken;
        private String senderId;
        private String marketingCloudServerUrl;
        private String mid;
        private boolean inboxEnabled;
        private boolean analyticsEnabled;
        private boolean delayRegistration;
        private NotificationCustomizationOptions notificationOptions;

        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setAccessToken(String value) { accessToken = value; return this; }
        public Builder setSenderId(String value) { senderId = value; return this; }
        public Builder setMarketingCloudServerUrl(String value) { marketingCloudServerUrl = value; return this; }
        public Builder setMid(String value) { mid = value; return this; }
        public Builder setNotificationCustomizationOptions(NotificationCustomizationOptions value) { notificationOptions = value; return this; }
        public Builder setInboxEnabled(boolean value) { inboxEnabled = value; return this; }
        public Builder setAnalyticsEnabled(boolean value) { analyticsEnabled = value; return this; }
        public Builder setDelayRegistrationUntilContactKeyIsSet(boolean value) { delayRegistration = value; return this; }

        public MarketingCloudConfig build(Context context) {
            return new MarketingCloudConfig(this);
        }
    }
}
