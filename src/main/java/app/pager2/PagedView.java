/*
 * Builds the Android views for a container element in one of three forms (a snapping RecyclerView
 * carousel, a RecyclerView list, or a ScrollView stack of rendered children) and keeps their
 * scroll position across rebuilds. Scroll callbacks write the first visible position as "cursor",
 * and stack offsets as "scrollX" and "scrollY", through cacheNodeValue keyed by page name and
 * instanceId. The create methods read these back with getCachedInteger, and the stack view reads
 * them through ScrollRestorer. The nested listener and Runnable classes share lastPosition to spot
 * position changes, push the selected index into VariableStore, and drive analytics reports and
 * load-more requests. onReady and onFailed switch to the UI thread and either rebuild a bound list
 * or pass the key on to the children.
 */
package app.pager2;

import app.data.DataLoader;
import app.data.JsonData;
import app.data.VariableStore;
import app.datepicker.ViewUtils2;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.SnapHelper;

import com.quaridor.ccmd.ui.ContainerView;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.UiElement;
import com.quaridor.suteyoil.R;

public abstract class PagedView extends ContainerView {

	/**
	 * Set only by createStackView, which is also the only place a ScrollRestorer is registered, so
	 * the restorer finds it assigned; detachScrollView skips it while it is null.
	 */
	private ScrollView scrollView;
	/**
	 * Last first-visible position seen by the scroll Runnables. PositionUpdater, StateUpdater and
	 * CursorSaver compare against it so they act only on a change, and reset puts it back to 0.
	 */
	private int lastPosition = 0;
	/**
	 * Written only by loadNextPage on forward scrolls: the attached child count, the adapter item
	 * count, and, in visibleItemCount, the first completely visible position.
	 */
	private int lastItem, totalItem, visibleItemCount;

	public PagedView(JsonData jsonData, UiElement parent, int type) {
		super(jsonData, parent, type);
	}


	/**
	 * Moves pendingIndex forward to the last visible position and reports analytics for the child
	 * at that index; it never moves back. Example: pendingIndex 2 and last visible 4 give
	 * pendingIndex 4 and a report for child 4, while last visible 3 returns early. With nothing
	 * visible the position is -1, so pendingIndex stays -1 and nothing is reported.
	 */
	private void updateFirstVisible(LinearLayoutManager linearLayoutManager) {
		if (pendingIndex == -1) {
			pendingIndex = linearLayoutManager.findLastVisibleItemPosition();
		} else if (pendingIndex < linearLayoutManager.findLastVisibleItemPosition()) {
			pendingIndex = linearLayoutManager.findLastVisibleItemPosition();
		} else {
			return;
		}

		if (pendingIndex > -1) {
			if (getChildren().size() == 0) {
				// no tags under this list
				return;
			}

			// The adapter position is used directly as an index into getChildren(), so the
			// children list is expected to line up with the list rows.
			if (getChildren().get(pendingIndex) == null) {
				return;
			}
			getChildren().get(pendingIndex).reportAnalytics();
		}
	}

	/**
	 * Same forward-only advance of pendingIndex as updateFirstVisible, but only for forward
	 * scrolls (dy > 0). The first call just records the position; later advances hand the newly
	 * last-visible row view to bindTaggedView.
	 */
	private void onScrolledForward(LinearLayoutManager linearLayoutManager, int dy) {
		if (dy <= 0) {
			return;
		}

		if (pendingIndex == -1) {
			pendingIndex = linearLayoutManager.findLastVisibleItemPosition();
		} else if (pendingIndex < linearLayoutManager.findLastVisibleItemPosition()) {
			pendingIndex = linearLayoutManager.findLastVisibleItemPosition();
			bindTaggedView(linearLayoutManager.findViewByPosition(pendingIndex));
		}
	}

	/**
	 * Caches the first visible position as the cursor on every scroll in either direction. On
	 * forward scrolls it then asks DataLoader for more data, keyed by the binding's first segment,
	 * once the end of the list is reached.
	 */
	private void loadNextPage(LinearLayoutManager linearLayoutManager, int dy) {
		int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
		cacheNodeValue(getPage().getName(), instanceId, "cursor", Integer.valueOf(firstVisibleItemPosition).toString());
		if (dy > 0) {
			lastItem = linearLayoutManager.getChildCount();
			totalItem = linearLayoutManager.getItemCount();
			visibleItemCount = linearLayoutManager.findFirstCompletelyVisibleItemPosition();

			// Example: 20 items, first completely visible 15, and 5 attached children give 15 + 5
			// >= 20, so a load fires. Clearing dirty first allows one request until dirty is set
			// true again, as createSingleView does.
			if (dirty && visibleItemCount + lastItem >= totalItem) {
				dirty = false;
				DataLoader.companion.getInstance().loadMoreDataManager(getActivity(), ViewUtils2.firstSegment(getBinding()), new JsonData());
			}
		}
	}


	/**
	 * Keeps the list's first visible row as the cached cursor, so the rebuilt list comes back to it.
	 */
	private void persistSelection() {
		if (viewHolder != null && viewHolder.getView() instanceof RecyclerView
				&& ((RecyclerView) viewHolder.getView()).getLayoutManager() instanceof LinearLayoutManager) {
			int position = ((LinearLayoutManager) ((RecyclerView) viewHolder.getView()).getLayoutManager()).findFirstVisibleItemPosition();
			// findFirstVisibleItemPosition returns -1 when no row is visible, so an empty list
			// leaves the previously cached cursor in place.
			if (position >= 0) {
				cacheNodeValue(getPage().getName(), instanceId, "cursor", "" + position);
			}
		}
	}

	private void reportScroll(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		// Every offset is cached, including 0,0, so ScrollRestorer sees the latest values.
		if (scrollX >= 0 || scrollY >= 0) {
			// Both offsets are stored as decimal strings. ScrollRestorer reads them back as
			// Integers and acts only when both keys are present.
			cacheNodeValue(getPage().getName(), instanceId, "scrollX", "" + scrollX);
			cacheNodeValue(getPage().getName(), instanceId, "scrollY", "" + scrollY);
		}
	}

	/**
	 * Looks up the UiElement stored under view_element_tag on a row, reports it, and lets it react
	 * as if its own view, cast to ScrollView, had scrolled. Any exception thrown here, such as one
	 * from that cast, is printed and swallowed so the scroll listener keeps running.
	 */
	private void bindTaggedView(final View view) {
		try {
			UiElement tag = (UiElement) view.getTag(R.id.view_element_tag);
			if (tag != null) {
				tag.reportAnalytics();
				tag.onScrolled2((ScrollView) tag.getViewHolder().getView());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a paging carousel. PagerSnapHelper settles on one item per fling, and the cached
	 * cursor restores the last item and primes scrollTarget. ScrollLoadListener then keeps the
	 * cursor, target index and analytics in step as the user pages.
	 */
	@Override
	public View createCarouselView(final JsonData data) {
		RecyclerView rv = new RecyclerView(getActivity());
		applyLayout(rv);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		// depth is passed straight to setOrientation, so it must be LinearLayoutManager.HORIZONTAL
		// or VERTICAL; any other value throws IllegalArgumentException.
		linearLayoutManager.setOrientation(depth);
		rv.setId(View.generateViewId());
		rv.setLayoutManager(linearLayoutManager);
		SnapHelper snapHelper = new PagerSnapHelper();
		snapHelper.attachToRecyclerView(rv);


		Integer cachedIndex = getCachedInteger(getPage().getName(), instanceId, "cursor");
		if (cachedIndex != null) {
			// scrollToPosition jumps without animation, so the restored item is already in place
			// on the first layout.
			rv.scrollToPosition(cachedIndex);

			// also set the index of the target view
			if (scrollTarget != null) {
				scrollTarget.setTargetIndex(cachedIndex);
			}
		} else {
			// also set the index of the target view
			if (scrollTarget != null) {
				// Without a cached cursor the target starts at index 0, matching the list's
				// initial first item.
				scrollTarget.setTargetIndex(0);
			}
		}
		rv.addOnScrollListener(new ScrollLoadListener(this, linearLayoutManager));
		attachPreDrawListener(rv);
		applyTags(rv);
		ElementListAdapter dynamicUiAdapter = new ElementListAdapter(data, this);
		rv.setAdapter(dynamicUiAdapter);
		return rv;
	}

	/**
	 * Builds a list over the binding with ElementAdapter, snapping only when carousel is set. In
	 * carousel mode ScrollPositionListener tracks the selected index; otherwise the anonymous
	 * listener runs load-more and the forward analytics binding on each scroll. Both paths go
	 * through loadNextPage.
	 */
	@Override
	public View createSingleView(final JsonData data) {
		RecyclerView rv = new RecyclerView(getActivity());
		applyLayout(rv);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(depth);
		rv.setId(View.generateViewId());
		rv.setLayoutManager(linearLayoutManager);
		if (carousel) {
			SnapHelper snapHelper = new PagerSnapHelper();
			snapHelper.attachToRecyclerView(rv);
		}

		Integer cachedIndex = getCachedInteger(getPage().getName(), instanceId, "cursor");
		if (cachedIndex != null) {
			rv.scrollToPosition(cachedIndex);
		}

		// Arms loadNextPage so that one load-more request can fire from this list.
		dirty = true;
		attachPreDrawListener(rv);
		applyTags(rv);
		ElementAdapter dynamicUiAdapter = new ElementAdapter(data, getBinding(), this);
		rv.setAdapter(dynamicUiAdapter);
		if (isCarousel()) {
			rv.addOnScrollListener(new ScrollPositionListener(this, linearLayoutManager));
		} else {
			rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					// test for load more data
					loadNextPage(linearLayoutManager, dy);
					// onScrolledForward
					onScrolledForward(linearLayoutManager, dy);
				}
			});
		}

		// Runs on the first global layout only.
		rv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				VariableStore.getInstance().clearTemp();
			}
		});
		return rv;
	}


	/**
	 * Builds a vertically scrolling stack: each child is rendered into a PercentLinearLayout
	 * inside the ScrollView kept in scrollView. Every scroll change lets each child react and
	 * check whether it is visible, then caches the offsets for ScrollRestorer.
	 */
	@Override
	public View createStackView(final JsonData data) {
		scrollView = new ScrollView(getActivity());
		scrollView.setVerticalScrollBarEnabled(false);
		applyLayout(scrollView);
		// fillViewport stretches the content to at least the ScrollView's height when the children
		// are shorter.
		scrollView.setFillViewport(true);
		PercentLinearLayout percentLinearLayout = new PercentLinearLayout(getActivity(), null);
		percentLinearLayout.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		percentLinearLayout.setOrientation(depth);
		attachPreDrawListener(percentLinearLayout);
		applyTags(percentLinearLayout);
		// Without an activity no child is rendered and the stack stays empty.
		if (getActivity() != null) {
			for (UiElement child : getChildren()) {
				percentLinearLayout.addView(child.render(getActivity(), data));
			}
		}

		scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				for (UiElement child : getChildren()) {
					child.onScrolled2(scrollView);
					child.reportIfVisible();
				}
				reportScroll(view, scrollX, scrollY, oldScrollX, oldScrollY);
			}
		});

		// After the content is added, a withPreviousState value of "true" in any letter case
		// registers a ScrollRestorer. It is never removed, so the cached offsets are reapplied
		// after every global layout of this ScrollView.
		scrollView.addView(percentLinearLayout);

		// check if we have with previous state flag set
		if (data != null && data.hasKey("withPreviousState") && data.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true")) {
			// Important for recalling the previous state on return
			scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollRestorer(this));
		}
		return scrollView;
	}

	/**
	 * Creates an unattached PercentLinearLayout2 with full width and content height, laid out
	 * along depth like the other views.
	 */
	public ViewGroup createContainer(Context context) {
		PercentLinearLayout2 rv = new PercentLinearLayout2(context, null);
		rv.setLayoutParams(new PercentLinearLayout2.PercentLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		rv.setOrientation(depth);
		return rv;
	}


	/**
	 * Maps paddingT, paddingB, paddingL and paddingR to a transparent full-width strip whose
	 * height is the matching padding converted by toPixels(0). Any other key returns null, and a
	 * null key throws NullPointerException from the String switch.
	 */
	public View createPaddingView(String type) {
		switch (type) {
			case "paddingT": {
				PercentLinearLayout view = new PercentLinearLayout(getActivity(), null);
				view.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingTop.toPixels(0)));
				view.setOrientation(LinearLayout.HORIZONTAL);
				view.setBackgroundColor(Color.TRANSPARENT);
				return view;
			}

			case "paddingB": {
				PercentLinearLayout view = new PercentLinearLayout(getActivity(), null);
				view.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingBottom.toPixels(0)));
				view.setOrientation(LinearLayout.HORIZONTAL);
				view.setBackgroundColor(Color.TRANSPARENT);
				return view;
			}

			case "paddingL": {
				PercentLinearLayout view = new PercentLinearLayout(getActivity(), null);
				view.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingLeft.toPixels(0)));
				view.setOrientation(LinearLayout.HORIZONTAL);
				view.setBackgroundColor(Color.TRANSPARENT);
				return view;
			}

			case "paddingR": {
				PercentLinearLayout view = new PercentLinearLayout(getActivity(), null);
				view.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingRight.toPixels(0)));
				view.setOrientation(LinearLayout.HORIZONTAL);
				view.setBackgroundColor(Color.TRANSPARENT);
				return view;
			}

			default:
				return null;
		}
	}

	/**
	 * Detaches the stack ScrollView from its parent so it can be added to another one, since
	 * Android refuses to add a view that already has a parent.
	 */
	public void detachScrollView() {
		if (scrollView != null && scrollView.getParent() != null) {
			if (scrollView.getParent() instanceof ViewGroup) {
				((ViewGroup) scrollView.getParent()).removeView(scrollView);
			}
		}
	}


	/**
	 * Runs on the UI thread and does nothing until a view exists. For a key that isLoadTriggered
	 * accepts, it reloads through the parent or runs the actions, then resets a bound list and
	 * either scrolls it to the stored selection (carousel) or refreshes it; an unbound container
	 * forwards the key. For other keys, a bound list jumps to the stored selection and every child
	 * gets the key.
	 */
	@Override
	public void onReady(final String key) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Just updating on Ready if view is already opened viewHolder is set
					if (viewHolder != null) {

						if (isLoadTriggered(key)) {
							// load a data bound to this view is ready
							// lets update the list completely
							JsonData jsonData = new JsonData();
							jsonData.putBoolean("isFirstTimePageLoad", true);

							if (bindingActive) {
								reloadInParent();
							}

							// These are two separate checks rather than an else, so if
							// reloadInParent clears bindingActive, runActions runs as well.
							if (!bindingActive) {
								runActions(jsonData);
							}

							// we have a binding for this container
							if (hasBinding()) {
								// This cast, and the ElementAdapter cast below, expect a bound
								// container to have been built as a RecyclerView with an
								// ElementAdapter, as createSingleView builds it.
								RecyclerView rv = (RecyclerView) viewHolder.getView();
								// Adapter changes are skipped while rv.isComputingLayout() is true.
								if (!rv.isComputingLayout()) {
									resetSelection();
									if (carousel) {
										// Example: binding items reads items[selected], which
										// PositionUpdater writes. A value of "3" smooth-scrolls to
										// row 3, an empty value skips the scroll, and a
										// non-numeric value throws NumberFormatException.
										String index = VariableStore.getInstance().formatValue(getBinding() + "[selected]");
										if (!TextUtils.isEmpty(index) && Integer.parseInt(index) >= 0) {
											rv.smoothScrollToPosition(Integer.parseInt(index));
										}
									} else {
										((ElementAdapter) rv.getAdapter()).refreshTree(rv);
									}
								}
							} else {
								for (UiElement child : getChildren()) {
									child.onReady(key);
								}
							}

						} else {
							if (hasBinding()) {
								RecyclerView rv = (RecyclerView) viewHolder.getView();
								String index = VariableStore.getInstance().formatValue(getBinding() + "[selected]");
								// Unlike the carousel branch, this jumps without animation and
								// falls back to row 0 when no selection is stored.
								rv.scrollToPosition(!index.equals("") ? Integer.parseInt(index) : 0);
							}

							for (UiElement child : getChildren()) {
								child.onReady(key);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Handles a failed load much like onReady. For a key matching the binding, the cursor is saved
	 * before the rebuild, actions run with isFirstTimePageLoad, and a bound list refreshes its
	 * tree and resets selection. Other keys, and unbound containers, pass the key to the children.
	 */
	@Override
	public void onFailed(final String key) {
		// view not rendered yet
		if (getViewHolder() == null) {
			return;
		}

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (viewHolder != null) {
						if (matchesBinding(key)) {
							// persist cursor
							persistSelection();

							// load a data bound to this view is ready
							// lets update the list completely
							JsonData jsonData = new JsonData();
							jsonData.putBoolean("isFirstTimePageLoad", true);

							runActions(jsonData);

							// we have a binding for this container
							if (hasBinding()) {
								RecyclerView rv = (RecyclerView) viewHolder.getView();
								if(!rv.isComputingLayout()){
									((ElementAdapter) rv.getAdapter()).refreshTree(rv);
								}
								// resetSelection runs here even while layout is being computed,
								// whereas in onReady it sits inside that check.
								resetSelection();
							} else {
								for (UiElement child : getChildren()) {
									child.onFailed(key);
								}
							}

						} else {
							for (UiElement child : getChildren()) {
								child.onFailed(key);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Clearing lastPosition means the next scroll to a nonzero position counts as a change again.
	 */
	@Override
	public void reset() {
		super.reset();
		lastPosition = 0;
	}

	@Override
	public void onBind() {

	}

	/**
	 * Rebinds every row rather than only the one at index. notifyDataSetChanged is skipped during
	 * layout because RecyclerView throws IllegalStateException when notified then.
	 */
	@Override
	public void onSelectionChanged(int index) {
		if (viewHolder != null && viewHolder.getView() != null) {
			if (viewHolder.getView() instanceof RecyclerView) {
				RecyclerView rv = (RecyclerView) viewHolder.getView();
				if(!rv.isComputingLayout()){
					rv.getAdapter().notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies the scrollX and scrollY pair cached by reportScroll to the stack ScrollView once
	 * layout has happened.
	 */
	static class ScrollRestorer implements ViewTreeObserver.OnGlobalLayoutListener {
		private final PagedView pagedView;

		ScrollRestorer(PagedView pagedView) {
			this.pagedView = pagedView;
		}

		@Override
		public void onGlobalLayout() {
			Integer scrollXCached = UiElement.getCachedInteger(pagedView.getPage().getName(), pagedView.instanceId, "scrollX");
			Integer scrollYCached = UiElement.getCachedInteger(pagedView.getPage().getName(), pagedView.instanceId, "scrollY");

			// Example: cached 0 and 480 give scrollTo(0, 480).
			if (scrollXCached != null && scrollYCached != null) {
				// Offsets of 0,0 are never applied.
				if (scrollXCached > 0 || scrollYCached > 0) {
					pagedView.scrollView.scrollTo(scrollXCached, scrollYCached);
				}
			}
		}
	}

	/**
	 * Scroll listener for carousel lists from createSingleView. Every scroll event goes through
	 * loadNextPage, and each scroll state change hands a PositionUpdater to runOnUiThread, which
	 * runs it at once when already on the UI thread.
	 */
	static class ScrollPositionListener extends RecyclerView.OnScrollListener {
		private final PagedView pagedView;
		private final LinearLayoutManager linearLayoutManager;

		ScrollPositionListener(PagedView pagedView, LinearLayoutManager linearLayoutManager) {
			this.pagedView = pagedView;
			this.linearLayoutManager = linearLayoutManager;
		}

		@Override
		public void onScrollStateChanged(RecyclerView rv, int newState) {
			pagedView.getActivity().runOnUiThread(new PositionUpdater(this, newState));
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			pagedView.loadNextPage(linearLayoutManager, dy);
		}
	}

	/**
	 * When scrolling comes to rest, publishes a changed first visible position as the binding's
	 * selected index in VariableStore, where onReady reads it back, and moves the target index
	 * with it. Example: binding items settling on row 2 after row 0 stores items[selected]:2.
	 */
	static class PositionUpdater implements Runnable {
		private final ScrollPositionListener scrollListener;
		private final int newState;

		PositionUpdater(ScrollPositionListener scrollPositionListener, int newState) {
			this.scrollListener = scrollPositionListener;
			this.newState = newState;
		}

		@Override
		public void run() {
			if (newState == RecyclerView.SCROLL_STATE_IDLE) {
				if (scrollListener.pagedView.isCarousel()) {
					String cursor = "";
					int position = scrollListener.linearLayoutManager.findFirstVisibleItemPosition();
					if (scrollListener.pagedView.lastPosition != position) {
						VariableStore.getInstance().parseAndStore(cursor + scrollListener.pagedView.getBinding() + "[selected]:" + position);
						scrollListener.pagedView.setTargetIndex(position);
						scrollListener.pagedView.lastPosition = position;
					}
				}
			}
		}
	}

	/**
	 * Scroll listener for createCarouselView. Each scroll event posts a CursorSaver and each state
	 * change posts a StateUpdater, both reading this listener's pagedView and manager.
	 */
	static class ScrollLoadListener extends RecyclerView.OnScrollListener {
		private final PagedView pagedView;
		private final LinearLayoutManager manager;

		ScrollLoadListener(PagedView pagedView, LinearLayoutManager manager) {
			this.pagedView = pagedView;
			this.manager = manager;
		}

		@Override
		public void onScrollStateChanged(RecyclerView rv, int newState) {
			pagedView.getActivity().runOnUiThread(new StateUpdater(this, newState));
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			pagedView.getActivity().runOnUiThread(new CursorSaver(this));
		}
	}

	/**
	 * When the carousel comes to rest, syncs lastPosition with the first visible item, then
	 * reports analytics for a newly reached item through updateFirstVisible.
	 */
	static class StateUpdater implements Runnable {
		private final ScrollLoadListener scrollListener;
		private final int newState;

		StateUpdater(ScrollLoadListener scrollListener, int newState) {
			this.scrollListener = scrollListener;
			this.newState = newState;
		}

		@Override
		public void run() {
			if (newState == RecyclerView.SCROLL_STATE_IDLE) {
				if (scrollListener.pagedView.isCarousel()) {
					int position = scrollListener.manager.findFirstVisibleItemPosition();
					if (scrollListener.pagedView.lastPosition != position) {
						scrollListener.pagedView.lastPosition = position;
					}
					scrollListener.pagedView.updateFirstVisible(scrollListener.manager);
				}
			}
		}
	}

	/**
	 * Tracks the first visible position during the scroll itself. Example: with lastPosition 0, a
	 * scroll that brings row 3 first sets the target index and lastPosition to 3 and caches cursor
	 * "3" for createCarouselView to restore.
	 */
	static class CursorSaver implements Runnable {
		private final ScrollLoadListener scrollLoadListener;

		CursorSaver(ScrollLoadListener scrollLoadListener) {
			this.scrollLoadListener = scrollLoadListener;
		}

		@Override
		public void run() {
			// taking on scroll to update
			// for state only would be bit late
			int position = scrollLoadListener.manager.findFirstVisibleItemPosition();
			// With nothing visible the position is -1; falling back to lastPosition makes this
			// event change nothing.
			if (position == -1) {
				position = scrollLoadListener.pagedView.lastPosition;
			}
			if (scrollLoadListener.pagedView.lastPosition != position) {
				if (scrollLoadListener.pagedView.scrollTarget != null) {
					scrollLoadListener.pagedView.scrollTarget.setTargetIndex(position);
				}
				scrollLoadListener.pagedView.lastPosition = position;

				// save cursor here for the paged views
				UiElement.cacheNodeValue(scrollLoadListener.pagedView.getPage().getName(), scrollLoadListener.pagedView.instanceId, "cursor", "" + scrollLoadListener.pagedView.lastPosition);
			}
		}
	}
}
