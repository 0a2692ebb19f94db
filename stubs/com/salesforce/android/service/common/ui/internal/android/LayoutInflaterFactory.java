// Stand-in for the Salesforce service-common UI library (not served): hands out the layout
// inflater of a context.
package com.salesforce.android.service.common.ui.internal.android;

import android.content.Context;
import android.view.LayoutInflater;

public class LayoutInflaterFactory {
    public LayoutInflater create(Context context) {
        return LayoutInflater.from(context);
    }
}
