// Stand-in for the Salesforce service-common UI library (not served): the list adapter of a
// message feed; its view-holder factory makes and fills the rows.
package com.salesforce.android.service.common.ui.internal.messaging;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.salesforce.android.service.common.ui.internal.android.LayoutInflaterFactory;

import java.util.ArrayList;
import java.util.List;

public class MessageFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ViewHolderFactory viewHolderFactory;
    private final LayoutInflaterFactory layoutInflaterFactory;
    private final List<Object> messages = new ArrayList<>();

    MessageFeedAdapter(Builder builder) {
        viewHolderFactory = builder.viewHolderFactory;
        layoutInflaterFactory = builder.layoutInflaterFactory;
    }

    /** Shows the feed in the recycler view, newest message last. */
    public void bind(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(this);
    }

    public void add(Object message) {
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    public void clear() {
        int count = messages.size();
        messages.clear();
        notifyItemRangeRemoved(0, count);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewHolderFactory.create(layoutInflaterFactory.create(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        viewHolderFactory.bind(holder, messages.get(position));
    }

    /** Makes a row of the feed and fills it with a message. */
    public interface ViewHolderFactory {
        RecyclerView.ViewHolder create(LayoutInflater inflater, ViewGroup parent);

        void bind(RecyclerView.ViewHolder holder, Object message);
    }

    public static class Builder {
        private ViewHolderFactory viewHolderFactory;
        private LayoutInflaterFactory layoutInflaterFactory;

        public Builder viewHolderFactory(ViewHolderFactory viewHolderFactory) {
            this.viewHolderFactory = viewHolderFactory;
            return this;
        }

        public Builder layoutInflaterFactory(LayoutInflaterFactory layoutInflaterFactory) {
            this.layoutInflaterFactory = layoutInflaterFactory;
            return this;
        }

        public MessageFeedAdapter build() {
            return new MessageFeedAdapter(this);
        }
    }
}
