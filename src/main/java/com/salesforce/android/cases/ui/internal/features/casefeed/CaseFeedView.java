/*
 * Shows a case's comment feed and an input box for posting new comments, as the view side of
 * CaseFeedContract. Construction inflates the layout, looks up the child views and wires the send
 * button, the keyboard send action, pull-to-refresh and the toolbar back arrow so that each
 * forwards to the presenter. setPresenter must be called before setCaseId, which throws otherwise,
 * and before any refresh or back gesture, since those call the presenter without a null check. The
 * presenter then drives the screen through the show, hide, enable, disable and message methods.
 */
package com.salesforce.android.cases.ui.internal.features.casefeed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.snackbar.Snackbar;
import com.salesforce.android.cases.R;
import com.salesforce.android.cases.core.internal.util.StringUtils;
import com.salesforce.android.cases.ui.internal.features.casefeed.adapter.MessageViewFactory;
import com.salesforce.android.cases.ui.internal.utils.ViewUtils;
import com.salesforce.android.service.common.ui.internal.android.LayoutInflaterFactory;
import com.salesforce.android.service.common.ui.internal.messaging.MessageFeedAdapter;
import com.salesforce.android.service.common.ui.internal.text.SalesforceTextWatcher;
import com.salesforce.android.service.common.ui.views.SalesforceProgressSpinner;
import com.salesforce.android.service.common.ui.views.SalesforceTitleTextToolbar;

import java.util.List;

public class CaseFeedView extends CoordinatorLayout implements CaseFeedContract.View, SalesforceTextWatcher.OnAfterTextChangedListener {
    /**
     * Built once in init with MessageViewFactory, and holds the feed items shown by the
     * RecyclerView.
     */
    MessageFeedAdapter messageFeedAdapter;
    /**
     * Null until setPresenter is called. postComment checks for null, but the refresh and back
     * listeners do not.
     */
    CaseFeedContract.Presenter presenter;

    RecyclerView recyclerView;

    SalesforceTitleTextToolbar toolbar;
    SalesforceProgressSpinner progressSpinner;

    SwipeRefreshLayout swipeRefreshLayout;

    ViewGroup genericErrorView;
    ViewGroup networkErrorView;
    View caseFeedContainer;

    EditText messageEditText;
    SalesforceTextWatcher messageInputTextWatcher;
    View sendButton;

    public CaseFeedView(Context context) {
        this(context, null);
    }

    public CaseFeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaseFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The other two constructors delegate here, so every construction path inflates and wires
        // the view.
        init(context);
    }

    private void init(final Context context) {
        // attachToRoot is true, so the layout's children become children of this
        // CoordinatorLayout, and the findViewById lookups below search them.
        LayoutInflater.from(context).inflate(R.layout.case_feed_view, this, true);
        toolbar = findViewById(R.id.toolbar);
        caseFeedContainer = findViewById(R.id.case_feed_container);
        recyclerView = findViewById(R.id.recycler_view);
        progressSpinner = findViewById(R.id.progress_spinner);
        genericErrorView = findViewById(R.id.case_generic_error_view);
        networkErrorView = findViewById(R.id.case_network_error_view);
        messageEditText = findViewById(R.id.salesforce_message_input);
        sendButton = findViewById(R.id.salesforce_send_message_button);

        messageInputTextWatcher = new SalesforceTextWatcher();
        // Each edit calls onAfterTextChanged on this view, which enables or disables the send
        // button.
        messageInputTextWatcher.setOnAfterTextChangedListener(this);

        View initialMessageEditText = messageEditText;
        // findViewById returns null when the layout has no child with the id, and then the input
        // setup is skipped.
        if (initialMessageEditText != null) {
            // Tint the message input background
            initialMessageEditText.getBackground().setColorFilter(ContextCompat.getColor(context.getApplicationContext(), R.color.salesforce_contrast_secondary), PorterDuff.Mode.SRC_IN);
            // Captured after tinting, so the focus listener can restore the tinted drawable once
            // focus leaves.
            final Drawable initialMessageEditTextBackground = messageEditText.getBackground();

            // Allow our message box to wrap to multiple lines of text
            messageEditText.setHorizontallyScrolling(false);
            messageEditText.setMaxLines(Integer.MAX_VALUE);

            messageEditText.addTextChangedListener(messageInputTextWatcher);
            messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // Posts from the keyboard only while the send button is enabled, which means
                    // the box holds text. Returning false in any other case leaves the action to
                    // the default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND && sendButton.isEnabled()) {
                        postComment();
                        return true;
                    }
                    return false;
                }
            });
            messageEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // Clear the background while focused, restore it otherwise
                        messageEditText.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    } else {
                        // setBackgroundColor replaced the drawable while focused, so the saved one
                        // is put back here.
                        messageEditText.setBackground(initialMessageEditTextBackground);
                    }
                }
            });
        }
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The presenter is expected to call refreshComplete when done, which stops the
                    // pull spinner.
                    presenter.refresh();
                }
            });
        }

        if (toolbar != null) {
            toolbar.setNavigationIcon(VectorDrawableCompat.create(getResources(), R.drawable.cases_ic_arrow_back, null));
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToolbarNavigationClicked();
                }
            });
            toolbar.setNavigationContentDescription(R.string.cases_navigate_back_content_description);
        }

        // The adapter is built even without a RecyclerView, so addMessages still has an adapter to
        // fill.
        messageFeedAdapter = new MessageFeedAdapter.Builder()
                .viewHolderFactory(new MessageViewFactory())
                .layoutInflaterFactory(new LayoutInflaterFactory())
                .build();
        if (recyclerView != null) {
            messageFeedAdapter.bind(recyclerView);
        }

        if (sendButton != null) {
            // Starts disabled because the input box starts empty. onAfterTextChanged turns it on
            // once text is typed.
            sendButton.setEnabled(false);
            sendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    postComment();
                }
            });
        }
    }

    /**
     * Reads the box at the time of the call. The send button, the keyboard action and the snackbar
     * retry all come through here.
     */
    private void postComment() {
        postComment(messageEditText.getText().toString());
    }

    void postComment(String commentText) {
        // Does nothing when no presenter is set or StringUtils.isNotEmpty rejects the text.
        if (presenter != null && StringUtils.isNotEmpty(commentText)) {
            presenter.postComment(commentText);
        }
    }

    @Override
    public void addMessage(Object message) {
        messageFeedAdapter.add(message);
        // Scrolls to the newest item: after adding a third message the count is 3, so it scrolls
        // to position 2.
        recyclerView.getLayoutManager().scrollToPosition(messageFeedAdapter.getItemCount() - 1);
    }

    @Override
    public void addMessages(List<Object> messages) {
        // Clearing first makes this a replacement of the whole feed. Each add scrolls, so the feed
        // ends on the last message, and an empty list leaves the feed empty.
        messageFeedAdapter.clear();
        for (Object message : messages) {
            addMessage(message);
        }
    }

    @Override
    public void clearMessageEditText() {
        messageEditText.setText("");
    }

    @Override
    public void disableMessageSendButton() {
        sendButton.setEnabled(false);
    }

    @Override
    public void enableMessageEditText() {
        messageEditText.setEnabled(true);
    }

    @Override
    public void enableMessageSendButton() {
        sendButton.setEnabled(true);
    }

    @Override
    public Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    @Override
    public void hideCaseFeed() {
        ViewUtils.fadeOut(caseFeedContainer);
    }

    @Override
    public void hideGenericError() {
        ViewUtils.fadeOut(genericErrorView);
    }

    @Override
    public void hideKeyboard() {
        ViewUtils.hideKeyboard(this);
    }

    @Override
    public void hideLoadingIndicator() {
        ViewUtils.fadeOut(progressSpinner);
    }

    @Override
    public void hideNetworkError() {
        ViewUtils.fadeOut(networkErrorView);
    }

    @Override
    public void onAfterTextChanged(Editable editable) {
        // One typed character enables the button, and deleting back to empty disables it again.
        // This also overrides any earlier enable or disable call from the presenter on the next
        // edit.
        boolean isTextLengthGreaterThanZero = editable.length() > 0;
        sendButton.setEnabled(isTextLengthGreaterThanZero);
    }

    @Override
    public void onToolbarNavigationClicked() {
        presenter.handleBack();
    }

    @Override
    public void refreshComplete() {
        // Stops the spinner that the pull gesture started.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Pass the case id to the presenter.
     */
    @Override
    public void setCaseId(String caseId) {
        // Both must be non-null, so setPresenter has to be called before this.
        if (presenter == null || caseId == null) {
            throw new IllegalStateException("CaseFeedContract.Presenter and caseId cannot be null.");
        }
        presenter.create(caseId);
    }

    @Override
    public void setPresenter(CaseFeedContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setTitle(String title) {
        toolbar.setTitleText(title);
    }

    @Override
    public void showCaseFeed() {
        ViewUtils.fadeIn(caseFeedContainer);
    }

    @Override
    public void showGenericError() {
        ViewUtils.fadeIn(genericErrorView);
    }

    @Override
    public void showLoadingIndicator() {
        ViewUtils.fadeIn(progressSpinner);
    }

    @Override
    public void showNetworkError() {
        ViewUtils.fadeIn(networkErrorView);
    }

    @Override
    public void showPostCommentErrorSnackbar() {
        // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed or its action is tapped.
        // Retry re-reads the input box, so if the box has been cleared in the meantime, the retry
        // posts nothing.
        final Snackbar errorSnackbar = Snackbar.make(CaseFeedView.this, R.string.cases_post_comment_error_snackbar_text, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_action_text_color))
                .setAction(R.string.cases_snackbar_retry_action_text, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        postComment();
                    }
                });
        ViewUtils.styleSnackbar(errorSnackbar,
                ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_background_color),
                ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_text_color));
        errorSnackbar.show();
    }
}
