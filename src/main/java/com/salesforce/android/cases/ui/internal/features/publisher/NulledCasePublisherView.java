/*
 * Implements the case publisher view with every method doing nothing, so a presenter can call any
 * view method without a real screen. The two field builders return null. setPresenter keeps no
 * reference.
 */
package com.salesforce.android.cases.ui.internal.features.publisher;

import androidx.fragment.app.FragmentManager;

import com.salesforce.android.cases.core.model.CaseField;
import com.salesforce.android.cases.ui.internal.features.publisher.viewmodel.CasePickListViewModel;
import com.salesforce.android.cases.ui.internal.features.publisher.viewmodel.CaseTextInputViewModel;

/**
 * No-op implementation of the Case Publisher view.
 */
class NulledCasePublisherView implements CasePublisherContract.View {
    /**
     * Ignores the manager, so no fragment work happens through this view.
     */
    @Override
    public void setFragmentManager(FragmentManager fragmentManager) {}

    @Override
    public void showGenericError() {}

    @Override
    public void showLoadingIndicator() {}

    @Override
    public void hideLoadingIndicator() {}

    @Override
    public void showCaseLayout() {}

    @Override
    public void hideCaseLayout() {}

    @Override
    public void showCaseCreatedView() {}

    @Override
    public void showCreatingCaseProgressDialog() {}

    @Override
    public void hideSendingCaseProgressDialog() {}

    @Override
    public void showDiscardDialog() {}

    @Override
    public void dismissCaseCreateErrorSnackbar() {}

    @Override
    public void showCaseCreateErrorSnackbar() {}

    @Override
    public void showNetworkError() {}

    @Override
    public void showSendButton() {}

    @Override
    public void hideSendButton() {}

    /**
     * Discards the presenter, so this view never calls back into it.
     */
    @Override
    public void setPresenter(CasePublisherContract.Presenter presenter) {}

    /**
     * Returns null instead of a view model, so code that adds fields through this view gets
     * nothing to bind and must null-check the result.
     */
    @Override
    public CasePickListViewModel addPickListView(CaseField caseField) {
        return null;
    }

    /**
     * Gives the same null result as addPickListView, here for text inputs.
     */
    @Override
    public CaseTextInputViewModel addTextInputView(CaseField caseField) {
        return null;
    }
}
