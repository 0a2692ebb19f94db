// Stand-in for the Salesforce support-cases SDK (not served): a plain stand-in that takes the
// app's case configuration and hands out a UI client, so the app can open its case publisher.
package com.salesforce.android.cases.ui;

/** The configured case UI, handed to the app once it is ready. */
public final class CaseUIClient {
    public final CaseUIConfiguration configuration;

    CaseUIClient(CaseUIConfiguration configuration) {
        this.configuration = configuration;
    }
}
