// Stand-in for the Salesforce support-cases SDK (not served): a plain stand-in that takes the
// app's case configuration and hands out a UI client, so the app can open its case publisher.
package com.salesforce.android.cases.core;

public final class CaseConfiguration {
    public final String communityUrl;
    public final String createCaseActionName;
    public final CaseClientCallbacks callbacks;

    private CaseConfiguration(Builder builder) {
        communityUrl = builder.communityUrl;
        createCaseActionName = builder.createCaseActionName;
        callbacks = builder.callbacks;
    }

    public static final class Builder {
        private final String communityUrl;
        private final String createCaseActionName;
        private CaseClientCallbacks callbacks;

        public Builder(String communityUrl, String createCaseActionName) {
            this.communityUrl = communityUrl;
            this.createCaseActionName = createCaseActionName;
        }

        public Builder callbacks(CaseClientCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public CaseConfiguration build() {
            return new CaseConfiguration(this);
        }
    }
}
