// Stand-in for the Salesforce support-cases SDK (not served): the case list's view and
// presenter, as CaseListView and CaseListPresenter meet.
package com.salesforce.android.cases.ui.internal.features.caselist;

import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListItemViewModel;
import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListViewModel;
import com.salesforce.android.cases.ui.internal.features.shared.BasePresenter;
import com.salesforce.android.cases.ui.internal.features.shared.BaseView;

public interface CaseListContract {

    interface View extends BaseView {
        void hideCreateCaseButton();

        void hideEmptyView();

        void hideLoadingIndicator();

        void hideRefreshingIndicator();

        void insertListItem(CaseListItemViewModel item, int position);

        boolean isCaseListEmpty();

        void removeListItem(CaseListItemViewModel item);

        void setPresenter(Presenter presenter);

        void setTitle(String title);

        void showCaseList(CaseListViewModel viewModel);

        void showCreateCaseButton();

        void showEmptyView();

        void showGenericErrorSnackbar();

        void showGenericErrorView();

        void showListItemRemovedSnackbar(CaseListItemViewModel item);

        void showLoadingIndicator();

        void showNetworkErrorSnackbar();

        void showNetworkErrorView();

        void showRefreshSnackbar();

        void showRefreshingIndicator();

        void updateListItem(CaseListItemViewModel item);
    }

    interface Presenter extends BasePresenter<Void, View> {
        void caseListItemClicked(CaseListItemViewModel item);

        void caseListItemSwiped(CaseListItemViewModel item);

        void caseListItemRemovedSnackbarUndoClicked(CaseListItemViewModel item);

        void createCaseButtonClicked();

        void genericErrorSnackbarRetryClicked();

        void networkErrorSnackbarRetryClicked();

        void refresh();

        void handleBack();
    }
}
