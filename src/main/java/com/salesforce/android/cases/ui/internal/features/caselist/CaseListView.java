/*
 * Shows the case list screen and turns user gestures into presenter calls. It inflates its layout
 * into itself and finds the toolbar, spinner, list, empty view, error views and create button. It
 * wires their clicks, pull-to-refresh, swipe-to-remove and scroll listeners. The presenter drives
 * what is shown through the show, hide, insert, remove and update methods. User events go to the
 * presenter only after setPresenter has been called; until then they are dropped. The item-removed
 * snackbar and totalDy form shared state: scrolling dismisses the snackbar once the summed scroll
 * reaches SCROLL_TO_DISMISS_THRESHOLD, and the snackbar's callbacks reset the sum.
 */
package com.salesforce.android.cases.ui.internal.features.caselist;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.salesforce.android.cases.R;
import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListItemViewModel;
import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListViewModel;
import com.salesforce.android.cases.ui.internal.utils.VerticalDividerItemDecoration;
import com.salesforce.android.cases.ui.internal.utils.ViewUtils;
import com.salesforce.android.service.common.ui.views.SalesforceProgressSpinner;
import com.salesforce.android.service.common.ui.views.SalesforceTitleTextToolbar;

public class CaseListView extends CoordinatorLayout
    implements CaseListContract.View, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Pixels of summed vertical scrolling, in either direction, after which the undo snackbar is
     * dismissed. For example, scrolls of +120 and -90 add up to 210, which reaches 200.
     */
    static final int SCROLL_TO_DISMISS_THRESHOLD = 200;

    CaseListAdapter adapter;
    FloatingActionButton createCaseButton;
    ViewGroup emptyView;
    ViewGroup genericErrorView;
    ViewGroup networkErrorView;
    Snackbar genericErrorSnackbar;
    Snackbar itemRemovedSnackbar;
    Snackbar networkErrorSnackbar;
    SalesforceProgressSpinner progressSpinner;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    SalesforceTitleTextToolbar toolbar;

    private CaseListContract.Presenter presenter;
    /**
     * Scroll distance counted since the item-removed snackbar appeared. It is reset to 0 when that
     * snackbar is shown or dismissed.
     */
    private int totalDy;

    public CaseListView(Context context) {
        this(context, null);
    }

    public CaseListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaseListView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Retrieve our styled attributes
        TypedArray styledAttributes =
            context.getTheme().obtainStyledAttributes(
                attrs,
                new int[]{
                R.attr.colorControlNormal
                },
                defStyleAttr, 0);
        styledAttributes.recycle();

        // attachToRoot is true, so the layout's children become children of this view, and every
        // findViewById below depends on this step happening first.
        LayoutInflater.from(context).inflate(R.layout.case_list_view, this, true);

        toolbar = findViewById(R.id.toolbar);
        progressSpinner = findViewById(R.id.progress_spinner);
        swipeRefreshLayout = findViewById(R.id.case_list_swipe_refresh);
        recyclerView = findViewById(R.id.case_list_recycler);
        emptyView = findViewById(R.id.case_list_empty_view);
        genericErrorView = findViewById(R.id.case_generic_error_view);
        networkErrorView = findViewById(R.id.case_network_error_view);
        createCaseButton = findViewById(R.id.create_case_button);

        // The create button, toolbar, error view, refresh layout and recycler are each
        // null-checked before wiring. The later show and hide methods use them without a check.
        if (createCaseButton != null) {
            createCaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCreateCaseButtonClicked();
                }
            });
        }

        if (toolbar != null) {
            toolbar.setNavigationIcon(
                VectorDrawableCompat.create(getResources(), R.drawable.cases_ic_clear, null));
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToolbarNavigationIconClicked();
                }
            });
            toolbar.setNavigationContentDescription(R.string.cases_close_button_text);
        }

        if (genericErrorView != null) {
            // Assumes the generic error layout contains this message view. Only the subtitle text
            // is set here.
            final TextView errorMessage =
                genericErrorView.findViewById(R.id.case_generic_error_message);
            errorMessage.setText(R.string.cases_list_view_error_subtitle_text);
        }
        setupSwipeRefreshLayout();
        setupRecyclerView();
    }

    private void scrollToTop() {
        // Used by the adapter observer to bring row 0 into view after it is inserted or changed.
        recyclerView.getLayoutManager().scrollToPosition(0);
    }

    private void setupRecyclerView() {
        if (recyclerView != null) {
            Resources resources = getResources();
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Adds a divider between rows, inset on the left by the dimension resource, with no
            // right inset.
            recyclerView.addItemDecoration(new VerticalDividerItemDecoration(
                ContextCompat.getDrawable(getContext(), R.drawable.cases_list_divider),
                resources.getDimensionPixelSize(R.dimen.cases_case_list_divider_left_padding),
                0));

            // The anonymous subclass routes row clicks through this view's onCaseListItemClicked,
            // which in turn reaches the presenter if one is set.
            adapter = new CaseListAdapter(getContext()) {
                @Override
                void onCaseListItemClicked(@NonNull CaseListItemViewModel item) {
                    CaseListView.this.onCaseListItemClicked(item);
                }
            };

            // Registered before setAdapter. Any insert or change that begins at position 0 scrolls
            // to the top. This covers both insertListItem(item, 0) and a diff from addItems that
            // touches the first row, so new cases at the head of the list become visible.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    if (positionStart == 0) {
                        scrollToTop();
                    }
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    if (positionStart == 0) {
                        scrollToTop();
                    }
                }
            });

            recyclerView.setAdapter(adapter);

            // Attaches SwipeCallback, which draws the swipe background and reports swiped rows.
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeCallback());
            itemTouchHelper.attachToRecyclerView(recyclerView);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Every vertical scroll delta is passed on so it can count toward dismissing
                    // the undo snackbar.
                    onListViewScrolledVertically(dy);
                }
            });
        }
    }

    private void setupSwipeRefreshLayout() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
        }
    }

    private void styleAndShowErrorSnackbar(Snackbar snackbar) {
        int backgroundColor =
            ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_background_color);
        int textColor =
            ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_text_color);
        // Error snackbars share one background and text color, looked up each time one is shown.
        ViewUtils.styleSnackbar(snackbar, backgroundColor, textColor);
        snackbar.show();
    }

    @Override
    public void hideCreateCaseButton() {
        createCaseButton.hide();
    }

    @Override
    public void hideEmptyView() {
        ViewUtils.fadeOut(emptyView);
    }

    @Override
    public void hideLoadingIndicator() {
        ViewUtils.fadeOut(progressSpinner);
    }

    @Override
    public void hideRefreshingIndicator() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void insertListItem(@NonNull CaseListItemViewModel item, int position) {
        if (adapter != null) {
            adapter.itemInserted(item, position);
        }
    }

    @Override
    public boolean isCaseListEmpty() {
        // Relies on the adapter that setupRecyclerView created.
        return adapter.getItemCount() == 0;
    }

    void onCaseListItemClicked(@NonNull CaseListItemViewModel item) {
        if (presenter != null) {
            presenter.caseListItemClicked(item);
        }
    }

    void onCaseListItemSwiped(@NonNull CaseListItemViewModel item) {
        if (presenter != null) {
            presenter.caseListItemSwiped(item);
        }
    }

    void onCreateCaseButtonClicked() {
        if (presenter != null) {
            presenter.createCaseButtonClicked();
        }
    }

    void onGenericErrorSnackbarRetryClicked() {
        if (presenter != null) {
            presenter.genericErrorSnackbarRetryClicked();
        }
    }

    void onListViewScrolledVertically(int dy) {
        if (itemRemovedSnackbar != null) {
            // The absolute value makes scrolling up and down both count toward the threshold.
            totalDy += Math.abs(dy);
            if (totalDy >= SCROLL_TO_DISMISS_THRESHOLD) {
                itemRemovedSnackbar.dismiss();
                // The field is cleared right away so later scrolls stop counting. The snackbar's
                // onDismissed callback also clears it and resets totalDy.
                itemRemovedSnackbar = null;
            }
        }
    }

    void onNetworkErrorSnackbarRetryClicked() {
        if (presenter != null) {
            presenter.networkErrorSnackbarRetryClicked();
        }
    }

    @Override
    public void onRefresh() {
        if (presenter != null) {
            presenter.refresh();
        }

        // Pull-to-refresh also dismisses a pending undo snackbar, so the undo offer does not
        // outlive the reload.
        if (itemRemovedSnackbar != null && itemRemovedSnackbar.isShownOrQueued()) {
            itemRemovedSnackbar.dismiss();
        }
    }

    void onToolbarNavigationIconClicked() {
        if (presenter != null) {
            presenter.handleBack();
        }
    }

    @Override
    public void removeListItem(@NonNull CaseListItemViewModel item) {
        // Skips the call when the list is empty. The adapter itself ignores items that are not
        // present.
        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.itemRemoved(item);
        }
    }

    @Override
    public void setPresenter(@NonNull CaseListContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setTitle(@NonNull String title) {
        toolbar.setTitleText(title);
    }

    @Override
    public void showCaseList(@NonNull CaseListViewModel viewModel) {
        // The refresh layout and list fade in before the diff is applied. The layout request makes
        // the list measure again after its visibility changes.
        ViewUtils.fadeIn(swipeRefreshLayout);
        ViewUtils.fadeIn(recyclerView);
        recyclerView.requestLayout();
        // The adapter diffs these items against its current rows, so only the changed rows
        // animate.
        adapter.addItems(viewModel.getItems());
    }

    @Override
    public void showCreateCaseButton() {
        createCaseButton.show();
    }

    @Override
    public void showEmptyView() {
        ViewUtils.fadeIn(swipeRefreshLayout);
        ViewUtils.fadeIn(emptyView);
    }

    @Override
    public void showGenericErrorSnackbar() {
        // The snackbar is indefinite and stays until it is dismissed or its retry action is
        // tapped. Tapping retry notifies the presenter and clears the field.
        genericErrorSnackbar = Snackbar.make(this, R.string.cases_generic_error_title_text,
            Snackbar.LENGTH_INDEFINITE).setActionTextColor(
            ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_action_text_color))
            .setAction(R.string.cases_snackbar_retry_action_text, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onGenericErrorSnackbarRetryClicked();
                    genericErrorSnackbar = null;
                }
            });

        styleAndShowErrorSnackbar(genericErrorSnackbar);
    }

    @Override
    public void showGenericErrorView() {
        ViewUtils.fadeIn(genericErrorView);
    }

    @Override
    public void showListItemRemovedSnackbar(final CaseListItemViewModel item) {
        // Indefinite as well. Its callbacks reset the scroll counter when it appears and when it
        // goes away, so only scrolling during one showing counts toward dismissal.
        itemRemovedSnackbar = Snackbar
            .make(this, R.string.cases_case_list_item_removed_snackbar_message_text,
                Snackbar.LENGTH_INDEFINITE)
            .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    totalDy = 0;
                    itemRemovedSnackbar = null;
                }

                @Override
                public void onShown(Snackbar transientBottomBar) {
                    totalDy = 0;
                }
            });

        // The undo action hands the captured item back to the presenter, which decides how to
        // restore it.
        itemRemovedSnackbar.setActionTextColor(
            ContextCompat.getColor(getContext(), R.color.cases_default_snackbar_text_color))
            .setAction(R.string.cases_snackbar_undo_action_text, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (presenter != null) {
                        presenter.caseListItemRemovedSnackbarUndoClicked(item);
                    }
                }
            });

        int textColor =
            ContextCompat.getColor(getContext(), R.color.cases_default_snackbar_text_color);
        // This styling call passes only a text color, unlike the error snackbars, which set a
        // background color too.
        ViewUtils.styleSnackbar(itemRemovedSnackbar, textColor);

        itemRemovedSnackbar.show();
    }

    @Override
    public void showLoadingIndicator() {
        ViewUtils.fadeIn(progressSpinner);
    }

    @Override
    public void showNetworkErrorSnackbar() {
        networkErrorSnackbar = Snackbar.make(this, R.string.cases_network_error_title_text,
            Snackbar.LENGTH_INDEFINITE).setActionTextColor(
            ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_action_text_color))
            .setAction(R.string.cases_snackbar_retry_action_text, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNetworkErrorSnackbarRetryClicked();
                    networkErrorSnackbar = null;
                }
            });

        styleAndShowErrorSnackbar(networkErrorSnackbar);
    }

    @Override
    public void showNetworkErrorView() {
        ViewUtils.fadeIn(networkErrorView);
    }

    @Override
    public void showRefreshSnackbar() {
        final Snackbar snackbar =
            Snackbar.make(this, R.string.cases_case_list_out_of_date_snackbar_text,
                BaseTransientBottomBar.LENGTH_INDEFINITE)
                .setAction(R.string.cases_snackbar_refresh_action_text, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The refresh action asks the presenter to reload. This snackbar is held
                        // in no field, so scrolling and pull-to-refresh do not dismiss it.
                        presenter.refresh();
                    }
                });

        ViewUtils.styleSnackbarTextColor(snackbar,
            ContextCompat.getColor(getContext(), R.color.cases_snackbar_refresh_text_color));
        snackbar.show();
    }

    @Override
    public void showRefreshingIndicator() {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void updateListItem(@NonNull CaseListItemViewModel item) {
        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.itemUpdated(item);
        }
    }

    /**
     * Paints a colored background and a check icon behind a row while it is swiped. Once the swipe
     * completes, it reports the row's item.
     */
    private class SwipeCallback extends ItemTouchHelper.SimpleCallback {

        /**
         * The drawables and margin are created once per callback and reused on every frame, with
         * their bounds and alpha reset each time.
         */
        private Drawable background = new ColorDrawable(
            ContextCompat.getColor(getContext(), R.color.salesforce_feedback_secondary));
        private Drawable check =
            VectorDrawableCompat.create(getResources(), R.drawable.cases_ic_check, getContext().getTheme());
        private int checkMargin =
            getResources().getDimensionPixelSize(R.dimen.cases_case_list_check_horizontal_margin);

        SwipeCallback() {
            // Drag flags of 0 disable reordering. Swipes are allowed both right and left.
            super(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
            float dX, float dY, int actionState, boolean isCurrentlyActive) {

            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Pull-to-refresh is turned off while a finger is on the swiped row, so the
                // gesture is not taken as a refresh. It is turned on again when isCurrentlyActive
                // becomes false during the settle animation.
                swipeRefreshLayout.setEnabled(!isCurrentlyActive);

                // Get the View for the swiped item
                View itemView = viewHolder.itemView;

                // Calculate the percentage of swipe complete
                float ratio = Math.abs(dX) / itemView.getWidth();
                // The icon grows by up to 50% at a full-width swipe. For example, a width of 1000
                // and dX of -400 give a ratio of 0.4 and an added percentage of 0.2, so a 24 px
                // icon becomes 28 px, with an alpha of 102.
                float addedPercentage = ratio * 0.5f;

                // Determine the height of the swiped item
                int height = itemView.getBottom() - itemView.getTop();

                int right = itemView.getRight();
                int left = itemView.getLeft();
                int top = itemView.getTop();
                int bottom = itemView.getBottom();

                int checkWidth = check.getIntrinsicWidth();
                int checkHeight = check.getIntrinsicHeight();
                int dstCheckWidth = (int) (checkWidth + (checkWidth * addedPercentage));
                int dstCheckHeight = (int) (checkHeight + (checkHeight * addedPercentage));
                // Centers the scaled icon vertically. For example, a row height of 100 and an icon
                // height of 28 put checkTop at top + 36.
                int checkTop = top + ((height - dstCheckHeight) / 2);
                int checkBottom = checkTop + dstCheckHeight;

                int alpha = (int) (ratio * 255f);

                // Swiping to the right
                if (dX > 0) {
                    // On a right swipe, the background fills from the row's left edge to dX, and
                    // the icon sits checkMargin in from the left.
                    background.setBounds(itemView.getLeft(), top, (int) dX, bottom);
                    check.setBounds(left + checkMargin, checkTop, left + checkMargin + dstCheckWidth,
                        checkBottom);
                } else {
                    // Swiping to the left
                    background.setBounds((int) (right + dX), top, right, bottom);
                    // On a left swipe, the background covers the revealed strip on the right, and
                    // the icon sits checkMargin in from the right edge.
                    check.setBounds(right - checkMargin - dstCheckWidth, checkTop,
                        right - checkMargin, checkBottom);
                }

                background.draw(c);
                check.setAlpha(alpha);
                check.draw(c);

                // The superclass applies the row's swipe translation after the background and icon
                // are painted.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
            RecyclerView.ViewHolder target) {
            // Returning false means rows are never moved by dragging.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // getItem gives null when the holder has no adapter position. In that case the swipe
            // is not reported.
            CaseListItemViewModel swipedItem = adapter.getItem(viewHolder.getAdapterPosition());

            if (swipedItem != null) {
                onCaseListItemSwiped(swipedItem);
            }
        }
    }
}
