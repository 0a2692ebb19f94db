/*
 * Declares the contract between the case publisher screen and its presenter. The view exposes show
 * and hide toggles for loading, layout, dialogs, snackbars and the send button, and it builds the
 * field inputs. The presenter receives clicks and back presses and tells a listener when to leave.
 * The two sides are linked through setPresenter on the view.
 */
package com.salesforce.android.cases.ui.internal.features.publisher;

import androidx.fragment.app.FragmentManager;

import com.salesforce.android.cases.core.model.CaseField;
import com.salesforce.android.cases.ui.internal.features.publisher.viewmodel.CasePickListViewModel;
import com.salesforce.android.cases.ui.internal.features.publisher.viewmodel.CaseTextInputViewModel;
import com.salesforce.android.cases.ui.internal.features.shared.BasePresenter;
import com.salesforce.android.cases.ui.internal.features.shared.BaseView;

/**
 * MVP interfaces for the Case Publisher.
 */
public interface CasePublisherContract {

    /**
     * These are the operations the presenter drives on the screen; all of them return void except
     * the two field builders.
     */
    interface View extends BaseView {
        void setFragmentManager(FragmentManager fragmentManager);

        void showGenericError();

        void showLoadingIndicator();
        void hideLoadingIndicator();

        void showCaseLayout();
        void hideCaseLayout();

        void showCaseCreatedView();

        void showCreatingCaseProgressDialog();

        void hideSendingCaseProgressDialog();

        void showDiscardDialog();

        void dismissCaseCreateErrorSnackbar();

        void showCaseCreateErrorSnackbar();

        void showNetworkError();
        /**
         * Each call creates an input for one CaseField and returns its view model; the no-op view
         * returns null here, so callers have to handle a missing model.
         */
        CasePickListViewModel addPickListView(CaseField field);

        CaseTextInputViewModel addTextInputView(CaseField field);

        void showSendButton();

        void hideSendButton();

        // Set the presenter on view.
        void setPresenter(Presenter presenter);
    }

    /**
     * Binds to this contract's View through BasePresenter, with Void supplied as the other type
     * argument.
     */
    interface Presenter extends BasePresenter<Void, View> {
        void caseDiscardDialogContinueButtonClicked();

        void caseCreateErrorSnackbarRetryClicked();

        void sendButtonClicked();

        void setListener(Listener listener);

        void clearListener();

        // Handle back presses
        boolean handleBack();

        // Handle back arrow button in toolbar
        void toolbarNavigationIconClicked();

        /**
         * This is the only outward callback, and exit carries no data, so a listener learns only
         * that the publisher wants to close.
         */
        interface Listener {
            void exit();
        }
    }
}
