// Stand-in for the Salesforce support-cases SDK (not served): the rows of a case feed, one
// text row per message.
package com.salesforce.android.cases.ui.internal.features.casefeed.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.salesforce.android.cases.R;
import com.salesforce.android.service.common.ui.internal.messaging.MessageFeedAdapter;

public class MessageViewFactory implements MessageFeedAdapter.ViewHolderFactory {
    @Override
    public RecyclerView.ViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.cases_message_item, parent, false)) { };
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, Object message) {
        ((TextView) holder.itemView).setText(String.valueOf(message));
    }
}
