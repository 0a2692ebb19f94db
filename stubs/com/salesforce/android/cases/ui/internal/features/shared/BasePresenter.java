// Stand-in for the Salesforce support-cases SDK (not served): the base of its screens'
// presenters; M is what the presenter is created for, V the view it drives.
package com.salesforce.android.cases.ui.internal.features.shared;

public interface BasePresenter<M, V extends BaseView> {
    /** The view is ready: the presenter binds itself to it and fills it. */
    void onViewCreated(V view);
}
