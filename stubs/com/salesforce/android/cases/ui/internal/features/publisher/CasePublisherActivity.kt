// Stand-in for the case publisher screen of the support-cases SDK (not served): the activity that
// the app starts to host the publisher.
package com.salesforce.android.cases.ui.internal.features.publisher

import android.app.Activity

class CasePublisherActivity : Activity()
