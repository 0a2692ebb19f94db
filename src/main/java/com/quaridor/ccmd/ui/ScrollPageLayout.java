/*
 * Container element that shows its children inside a vertical ScrollView wrapping a
 * PercentFrameLayout. In single mode, it repeats the current child's definition once for each
 * count read from the bound value, storing a temporary loop index in VariableStore under the last
 * segment of the binding. In stack mode, it renders each static child once. onReady and onFailed
 * move to the UI thread; when the path concerns this element, they run its actions and rebuild
 * bound content, and otherwise they forward the path to the children. Carousel mode produces no
 * view.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.percentlayout.widget.PercentFrameLayout;

import app.data.JsonData;
import app.data.VariableStore;

import java.util.List;

public class ScrollPageLayout extends ContainerView {
    /**
     * Constructs a ScrollPageLayout
     * @param data {@link JsonData}
     * @param parent {@link UiElement}
     */
    public ScrollPageLayout(JsonData data, UiElement parent) {
        super(data, parent, 1);
    }

    private void populateChildren(PercentFrameLayout layout, JsonData data) {
        // Clears earlier children so that repeated population does not stack duplicates.
        layout.removeAllViews();
        refreshValue();

        // The part after the last dot, for example binding "order.items" gives "items"; with no
        // dot, lastIndexOf returns -1 and the whole binding is used.
        String contextPath = getBinding().substring((getBinding().lastIndexOf(".")+1));

        if (value != null){
            // value must be an integer string, or parseInt throws NumberFormatException; "3"
            // renders indexes 0, 1 and 2, while "0" or a negative count adds nothing.
            for (int i = 0; i < Integer.parseInt(value); ++i) {
                // The index is set before resolvePath, so the resolved path and the rendered child
                // see the current iteration.
                VariableStore.getInstance().setTemp(contextPath, i);
                String currentPagePath = VariableStore.getInstance().resolvePath(getBinding());

                // Reparsing the definition string gives every iteration its own JsonData copy, so
                // children do not share one definition object.
                JsonData childData = new JsonData(getCurrentChild().getDefinition().toString());
                UiElement childElement = UiElement.createElement(childData, this);
                childElement.setActivity(getActivity());
                childElement.setAnalyticsTag(currentPagePath);
                layout.addView(childElement.render(getActivity(), data));
            }
            // Runs only when value was non-null, after all children are rendered.
            VariableStore.getInstance().removeTemp(contextPath);
        }
    }


    @Override
    public View createCarouselView(JsonData data) {
        return null;
    }

    @Override
    public View createSingleView(JsonData data) {
        final ScrollView scrollView = new ScrollView(getActivity());

        final PercentFrameLayout layout = new PercentFrameLayout(getActivity(), null);
        scrollView.addView(layout);
        // Stretches the inner layout to the ScrollView's height when its content is shorter.
        scrollView.setFillViewport(true);

        populateChildren(layout, data);
        return scrollView;
    }

    @Override
    public View createStackView(JsonData data) {
        final ScrollView scrollView = new ScrollView(getActivity());

        final PercentFrameLayout layout = new PercentFrameLayout(getActivity(), null);
        scrollView.addView(layout);
        scrollView.setFillViewport(true);
        // Full width with wrapped height, so content taller than the screen can scroll.
        PercentFrameLayout.LayoutParams layoutParams = new PercentFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);

        attachPreDrawListener(layout);

        for (UiElement child : (List<UiElement>) getChildren()) {
            layout.addView(child.render(getActivity(), data));
        }

        return scrollView;
    }

    @Override
    public void onReady(String path) {
        // Nothing is drawn yet, so there is nothing to update.
        if(getViewHolder() == null)
            return;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the Runnable because the view holder can be cleared
                    // between posting and running.
                    if(viewHolder != null) {
                        // onReady tests isLoadTriggered, while onFailed tests matchesBinding; both
                        // then run actions with isFirstTimePageLoad true.
                        if(isLoadTriggered(path)) {
                            JsonData data = new JsonData();
                            data.putBoolean("isFirstTimePageLoad", true);
                            runActions(data);

                            if (hasBinding()) {
                                // Relies on the view built by createSingleView or createStackView:
                                // a ScrollView whose first child is the PercentFrameLayout.
                                ScrollView scrollView = (ScrollView) viewHolder.getView();
                                PercentFrameLayout percentFrameLayout = (PercentFrameLayout) scrollView.getChildAt(0);
                                populateLayout(ScrollPageLayout.this, percentFrameLayout, data);
                            } else {
                                for (UiElement child : (List<UiElement>) getChildren()) {
                                    child.onReady(path);
                                }
                            }
                        } else {
                            for (UiElement child : (List<UiElement>) getChildren()) {
                                child.onReady(path);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onFailed(String path) {
        if(getViewHolder() == null)
            return;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(viewHolder != null) {
                        if(matchesBinding(path)) {
                            JsonData data = new JsonData();
                            data.putBoolean("isFirstTimePageLoad", true);
                            runActions(data);

                            if (hasBinding()) {
                                ScrollView scrollView = (ScrollView) viewHolder.getView();
                                PercentFrameLayout percentFrameLayout = (PercentFrameLayout) scrollView.getChildAt(0);
                                populateLayout(ScrollPageLayout.this, percentFrameLayout, data);
                            } else {
                                for (UiElement child : (List<UiElement>) getChildren()) {
                                    child.onFailed(path);
                                }
                            }
                        } else {
                            for (UiElement child : (List<UiElement>) getChildren()) {
                                child.onFailed(path);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Lets the anonymous Runnables reach the private populateChildren through the outer instance.
     */
    static void populateLayout(ScrollPageLayout scrollPageLayout, PercentFrameLayout layout, JsonData data){
        scrollPageLayout.populateChildren(layout,data);
    }
}
