/*
 * Holds the case rows shown in a RecyclerView and keeps that list in step with the view. A whole
 * new list arrives through addItems, which computes a DiffUtil diff against the held list and
 * dispatches it before swapping in a copy. Single rows change through itemInserted, itemRemoved
 * and itemUpdated, each of which edits the list in place and sends the matching notify call. Each
 * created row gets a click listener that reads its position at click time and passes that row's
 * item to the abstract onCaseListItemClicked.
 */
package com.salesforce.android.cases.ui.internal.features.caselist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.salesforce.android.cases.R;
import com.salesforce.android.cases.core.internal.util.StringUtils;
import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListItemViewModel;

import java.util.ArrayList;
import java.util.List;

abstract class CaseListAdapter extends RecyclerView.Adapter<CaseListAdapter.ViewHolder> {
    private LayoutInflater inflater;
    private List<CaseListItemViewModel> items;

    CaseListAdapter(@NonNull Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    void addItems(@NonNull List<CaseListItemViewModel> newItems) {
        DiffUtil.calculateDiff(new CaseListDiffCallback(items, newItems))
                .dispatchUpdatesTo(this);
        // Copying means the in-place edits made by itemInserted, itemRemoved and itemUpdated never
        // touch the caller's list. It also means the next diff compares against this adapter's own
        // snapshot.
        items = new ArrayList<>(newItems);
    }

    @Nullable
    CaseListItemViewModel getItem(int position) {
        // Out-of-range positions give null instead of throwing. For example,
        // RecyclerView.NO_POSITION (-1) from a holder that is being removed gives null.
        return position < items.size() && position >= 0 ? items.get(position) : null;
    }

    @Override public int getItemCount() {
        return items.size();
    }

    void itemInserted(CaseListItemViewModel item, int position) {
        // There is no bounds check, so a position below 0 or above size() throws
        // IndexOutOfBoundsException.
        items.add(position, item);
        notifyItemInserted(position);
    }

    void itemRemoved(@NonNull CaseListItemViewModel item) {
        // The lookup uses CaseListItemViewModel.equals and finds only the first match. An item not
        // in the list is ignored and sends no notification.
        int indexOfItem = items.indexOf(item);
        if (indexOfItem >= 0) {
            items.remove(indexOfItem);
            notifyItemRemoved(indexOfItem);
        }
    }

    void itemUpdated(@NonNull CaseListItemViewModel item) {
        int indexOfItem = items.indexOf(item);
        if (indexOfItem >= 0) {
            // Stores the passed instance in the slot found by equals, so a newer object that
            // compares equal replaces the old one and the row is rebound.
            items.set(indexOfItem, item);
            notifyItemChanged(indexOfItem);
        }
    }

    abstract void onCaseListItemClicked(@NonNull CaseListItemViewModel item);

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bindItem(items.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final ViewHolder holder =
                new ViewHolder(inflater.inflate(R.layout.case_list_item, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens rather than captured here, because
                // holders are reused and rows shift after inserts and removals. NO_POSITION means
                // the holder no longer maps to a row.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onCaseListItemClicked(items.get(position));
                }
            }
        });

        return holder;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView caseTime;
        TextView caseSubject;
        TextView caseMessage;
        ImageView unreadIndicator;

        ViewHolder(View itemView) {
            super(itemView);

            caseTime = itemView.findViewById(R.id.case_time);
            caseSubject = itemView.findViewById(R.id.case_subject);
            caseMessage = itemView.findViewById(R.id.case_message);
            unreadIndicator = itemView.findViewById(R.id.unread_indicator);
        }

        void bindItem(@NonNull CaseListItemViewModel item) {
            caseTime.setText(item.getTime());
            caseSubject.setText(item.getSubject());

            // An empty message hides the view with GONE, so the row collapses. Otherwise the
            // message is shown with its HTML removed.
            if (StringUtils.isNotEmpty(item.getMessage())) {
                caseMessage.setText(StringUtils.removeHtml(item.getMessage()));
                caseMessage.setVisibility(View.VISIBLE);
            } else {
                caseMessage.setVisibility(View.GONE);
            }

            // INVISIBLE, not GONE, keeps the indicator's space, so read and unread rows lay out
            // the same way.
            unreadIndicator.setVisibility(
                    item.isUnread() ? ImageView.VISIBLE : ImageView.INVISIBLE);
        }
    }
}
