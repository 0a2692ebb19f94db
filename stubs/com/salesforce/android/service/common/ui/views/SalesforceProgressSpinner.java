// Stand-in for the Salesforce service-common UI library (not served): its loading spinner, a
// plain indeterminate progress bar.
package com.salesforce.android.service.common.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SalesforceProgressSpinner extends ProgressBar {
    public SalesforceProgressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
