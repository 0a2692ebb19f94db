// Stand-in for the Salesforce support-cases SDK (not served): the rows of the case list.
package com.salesforce.android.cases.ui.internal.features.caselist.viewmodel;

import java.util.List;

public class CaseListViewModel {
    private final List<CaseListItemViewModel> items;

    public CaseListViewModel(List<CaseListItemViewModel> items) {
        this.items = items;
    }

    public List<CaseListItemViewModel> getItems() {
        return items;
    }
}
