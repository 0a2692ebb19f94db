// Stand-in for the Salesforce support-cases SDK (not served): a case feed's presenter. The
// feed is the case's description and then its comments; a posted comment is added to the case.
package com.salesforce.android.cases.ui.internal.features.casefeed;

import com.salesforce.android.cases.core.CaseClient;
import com.salesforce.android.cases.core.internal.http.response.CaseDetailResponse;
import com.salesforce.android.cases.core.internal.util.StringUtils;
import com.salesforce.android.cases.ui.internal.features.publisher.CasePublisherActivity;

import java.util.ArrayList;
import java.util.List;

public class CaseFeedPresenter implements CaseFeedContract.Presenter {
    private final CaseClient client;
    private final CasePublisherActivity host;
    private CaseFeedContract.View view;
    private String caseId;

    public CaseFeedPresenter(CaseClient client, CasePublisherActivity host) {
        this.client = client;
        this.host = host;
    }

    @Override
    public void onViewCreated(CaseFeedContract.View view) {
        this.view = view;
        view.setPresenter(this);
    }

    @Override
    public void create(String caseId) {
        this.caseId = caseId;
        view.showLoadingIndicator();
        load();
    }

    private void load() {
        CaseDetailResponse detail = client.getCase(caseId);
        view.hideLoadingIndicator();
        if (detail == null) {
            view.hideCaseFeed();
            view.showGenericError();
            return;
        }
        client.markRead(caseId);
        view.setTitle(detail.getSubject());
        List<Object> messages = new ArrayList<>();
        if (StringUtils.isNotEmpty(detail.getDescription())) {
            messages.add(detail.getDescription());
        }
        messages.addAll(client.getComments(caseId));
        view.addMessages(messages);
        view.hideGenericError();
        view.showCaseFeed();
        view.enableMessageEditText();
    }

    @Override
    public void refresh() {
        load();
        view.refreshComplete();
    }

    @Override
    public void postComment(String text) {
        if (client.postComment(caseId, text)) {
            view.addMessage(text);
            view.clearMessageEditText();
            view.hideKeyboard();
        } else {
            view.showPostCommentErrorSnackbar();
        }
    }

    @Override
    public void handleBack() {
        host.showCaseList();
    }
}
