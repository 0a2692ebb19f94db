// Stand-in for the Salesforce Marketing Cloud push SDK (not served): a plain stand-in that lets
// the app configure it and set its registration; nothing is sent anywhere.
package com.salesforce.marketingcloud.sfmcsdk;

import com.salesforce.marketingcloud.MarketingCloudConfig;

public final class SFMCSdkModuleConfig {
    final MarketingCloudConfig pushModuleConfig;

    private SFMCSdkModuleConfig(MarketingCloudConfig pushModuleConfig) {
        this.pushModuleConfig = pushModuleConfig;
    }

    public static final class Builder {
        private MarketingCloudConfig pushModuleConfig;

        public Builder setPushModuleConfig(MarketingCloudConfig config) {
            pushModuleConfig = config;
            return this;
        }

        public SFMCSdkModuleConfig build() {
            return new SFMCSdkModuleConfig(pushModuleConfig);
        }
    }
}
