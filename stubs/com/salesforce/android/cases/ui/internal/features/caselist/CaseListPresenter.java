// Stand-in for the Salesforce support-cases SDK (not served): the case list's presenter. It
// lists the cases of the community stand-in, newest first; a swiped row is taken off the list
// (until undone), a tapped row opens the case's feed.
package com.salesforce.android.cases.ui.internal.features.caselist;

import android.text.format.DateUtils;

import com.salesforce.android.cases.core.CaseClient;
import com.salesforce.android.cases.core.internal.http.response.CaseDetailResponse;
import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListItemViewModel;
import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListViewModel;
import com.salesforce.android.cases.ui.internal.features.publisher.CasePublisherActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CaseListPresenter implements CaseListContract.Presenter {
    private final CaseClient client;
    private final CasePublisherActivity host;
    private final List<CaseListItemViewModel> items = new ArrayList<>();
    /** Swiped rows, with the position each had. */
    private final Map<CaseListItemViewModel, Integer> removed = new HashMap<>();
    private CaseListContract.View view;

    public CaseListPresenter(CaseClient client, CasePublisherActivity host) {
        this.client = client;
        this.host = host;
    }

    @Override
    public void onViewCreated(CaseListContract.View view) {
        this.view = view;
        view.setPresenter(this);
        view.showCreateCaseButton();
        load();
    }

    private void load() {
        items.clear();
        for (CaseDetailResponse detail : client.getCases()) {
            CaseListItemViewModel item = new CaseListItemViewModel(detail.getId(),
                    DateUtils.getRelativeTimeSpanString(detail.getCreatedDate().getTime()).toString(),
                    detail.getSubject(), detail.getDescription(), !client.isRead(detail.getId()));
            if (!removed.containsKey(item)) {
                items.add(item);
            }
        }
        view.hideLoadingIndicator();
        if (items.isEmpty()) {
            view.showEmptyView();
        } else {
            view.hideEmptyView();
        }
        view.showCaseList(new CaseListViewModel(new ArrayList<>(items)));
    }

    @Override
    public void refresh() {
        load();
        view.hideRefreshingIndicator();
    }

    @Override
    public void caseListItemClicked(CaseListItemViewModel item) {
        host.showCaseFeed(item.getId());
    }

    @Override
    public void caseListItemSwiped(CaseListItemViewModel item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            removed.put(item, position);
            view.removeListItem(item);
            view.showListItemRemovedSnackbar(item);
            if (view.isCaseListEmpty()) {
                view.showEmptyView();
            }
        }
    }

    @Override
    public void caseListItemRemovedSnackbarUndoClicked(CaseListItemViewModel item) {
        Integer position = removed.remove(item);
        if (position != null) {
            position = Math.min(position, items.size());
            items.add(position, item);
            view.hideEmptyView();
            view.insertListItem(item, position);
        }
    }

    @Override
    public void createCaseButtonClicked() {
        host.showPublisher();
    }

    @Override
    public void genericErrorSnackbarRetryClicked() {
        load();
    }

    @Override
    public void networkErrorSnackbarRetryClicked() {
        load();
    }

    @Override
    public void handleBack() {
        host.finish();
    }
}
