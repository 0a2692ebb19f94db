// Stand-in for the Salesforce support-cases SDK (not served): a plain stand-in that takes the
// app's case configuration and hands out a UI client, so the app can open its case publisher.
package com.salesforce.android.cases.ui;

import android.content.Context;

import com.salesforce.android.cases.core.CaseClient;
import com.salesforce.android.service.common.utilities.control.Async;

public final class CaseUI {
    private static CaseUIConfiguration configuration;
    /** The cases created while the app runs, kept across the clients handed out. */
    private static final CaseClient caseClient = new CaseClient();

    private CaseUI() {
    }

    public static CaseUI with(Context context) {
        return new CaseUI();
    }

    public CaseUI configure(CaseUIConfiguration uiConfiguration) {
        configuration = uiConfiguration;
        return this;
    }

    /** The UI client, or an error when configure has not run. */
    public Async uiClient() {
        if (configuration == null) {
            return Async.failed(new IllegalStateException("CaseUI is not configured"));
        }
        return Async.of(new CaseUIClient(configuration, caseClient));
    }
}
