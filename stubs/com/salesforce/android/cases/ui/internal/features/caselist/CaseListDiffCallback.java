// Stand-in for the Salesforce support-cases SDK (not served): tells the case list which rows
// of the old list are the new list's rows, and which of them changed.
package com.salesforce.android.cases.ui.internal.features.caselist;

import androidx.recyclerview.widget.DiffUtil;

import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListItemViewModel;

import java.util.List;
import java.util.Objects;

class CaseListDiffCallback extends DiffUtil.Callback {
    private final List<CaseListItemViewModel> oldItems;
    private final List<CaseListItemViewModel> newItems;

    CaseListDiffCallback(List<CaseListItemViewModel> oldItems, List<CaseListItemViewModel> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        return oldItems.get(oldPosition).equals(newItems.get(newPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        CaseListItemViewModel a = oldItems.get(oldPosition);
        CaseListItemViewModel b = newItems.get(newPosition);
        return Objects.equals(a.getTime(), b.getTime()) && Objects.equals(a.getSubject(), b.getSubject())
                && Objects.equals(a.getMessage(), b.getMessage()) && a.isUnread() == b.isUnread();
    }
}
