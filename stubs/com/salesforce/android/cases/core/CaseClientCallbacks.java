// Stand-in for the Salesforce support-cases SDK (not served): a plain stand-in that takes the
// app's case configuration and hands out a UI client, so the app can open its case publisher.
package com.salesforce.android.cases.core;

import java.util.Map;

/** Supplies the hidden fields sent with a new case. */
public interface CaseClientCallbacks {
    Map<String, String> getHiddenFormData();
}
