// Stand-in for the Salesforce support-cases SDK (not served): a plain stand-in that takes the
// app's case configuration and hands out a UI client, so the app can open its case publisher.
package com.salesforce.android.cases.ui.internal.features.publisher;

import android.app.Activity;

/** The screen on which a new case is written (a plain, empty activity here). */
public class CasePublisherActivity extends Activity {
}
