// Stand-in for the Salesforce support-cases SDK (not served): a case feed's view and
// presenter, as CaseFeedView and CaseFeedPresenter meet.
package com.salesforce.android.cases.ui.internal.features.casefeed;

import android.content.Context;

import com.salesforce.android.cases.ui.internal.features.shared.BasePresenter;
import com.salesforce.android.cases.ui.internal.features.shared.BaseView;

import java.util.List;

public interface CaseFeedContract {

    interface View extends BaseView {
        void addMessage(Object message);

        void addMessages(List<Object> messages);

        void clearMessageEditText();

        void disableMessageSendButton();

        void enableMessageEditText();

        void enableMessageSendButton();

        Context getApplicationContext();

        void hideCaseFeed();

        void hideGenericError();

        void hideKeyboard();

        void hideLoadingIndicator();

        void hideNetworkError();

        void onToolbarNavigationClicked();

        void refreshComplete();

        void setCaseId(String caseId);

        void setPresenter(Presenter presenter);

        void setTitle(String title);

        void showCaseFeed();

        void showGenericError();

        void showLoadingIndicator();

        void showNetworkError();

        void showPostCommentErrorSnackbar();
    }

    interface Presenter extends BasePresenter<String, View> {
        /** Loads the feed of the case with this id. */
        void create(String caseId);

        void refresh();

        void postComment(String text);

        void handleBack();
    }
}
