// Stand-in for the Salesforce support-cases SDK (not served): a plain stand-in that takes the
// app's case configuration and hands out a UI client, so the app can open its case publisher.
package com.salesforce.android.cases.ui;

import com.salesforce.android.cases.core.CaseConfiguration;

public final class CaseUIConfiguration {
    public final CaseConfiguration caseConfiguration;

    private CaseUIConfiguration(CaseConfiguration caseConfiguration) {
        this.caseConfiguration = caseConfiguration;
    }

    public static CaseUIConfiguration create(CaseConfiguration caseConfiguration) {
        return new CaseUIConfiguration(caseConfiguration);
    }
}
