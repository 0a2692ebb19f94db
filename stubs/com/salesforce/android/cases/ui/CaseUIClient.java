// Stand-in for the Salesforce support-cases SDK (not served): a plain stand-in that takes the
// app's case configuration and hands out a UI client, so the app can open its case publisher.
package com.salesforce.android.cases.ui;

import com.salesforce.android.cases.core.CaseClient;

/** The configured case UI, handed to the app once it is ready. */
public final class CaseUIClient {
    public final CaseUIConfiguration configuration;
    public final CaseClient caseClient;

    CaseUIClient(CaseUIConfiguration configuration, CaseClient caseClient) {
        this.configuration = configuration;
        this.caseClient = caseClient;
    }
}
