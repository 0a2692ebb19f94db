// Stand-in for the Salesforce support-cases SDK (not served): the base of its screens' views.
package com.salesforce.android.cases.ui.internal.features.shared;

public interface BaseView {
}
