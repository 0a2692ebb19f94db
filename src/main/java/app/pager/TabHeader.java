/*
 * Shows a horizontal strip of tabs in a RecyclerView. Each child of its JSON snapshot is wrapped
 * in a vertical tab container whose actions end with a SelectTab command aimed at the parent
 * TabsWidget. Without a binding, one header holds every tab. With a binding, getChildForView
 * builds a separate TabHeader for each view it is given, fixes it to one index through
 * selectTabIndex, and records it in viewChildMap and tabIndexes. setSelectedTab and
 * TabHeaderCallback share pendingScrollIndex and pendingScroll, so highlighting and offset
 * scrolling can wait until layout has finished.
 */
package app.pager;

import app.ui.ActionButton;
import app.data.JsonData;
import app.data.VariableStore;
import app.datepicker.MessageQueue;
import app.pager2.ElementAdapter;
import app.pager2.PagedView;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaridor.ccmd.ui.ContainerView;
import com.quaridor.ccmd.ui.TabsWidget;
import com.quaridor.ccmd.ui.UiElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TabHeader extends PagedView {
    /**
     * Index this header stands for, or -1 until selectTabIndex sets it; while it is -1, a bound
     * header's buildTabs returns no tabs.
     */
    private int selectedTab = -1;
    /**
     * Set to true by TabHeaderCallback once layout is done; before that, an unbound setSelectedTab
     * only records the index.
     */
    private boolean pendingScroll = false;
    /**
     * Index still waiting for an offset scroll; applyPendingScroll acts only when it is not -1 and
     * then resets it to -1, so the scroll applies once.
     */
    private int pendingScrollIndex = -1;
    /**
     * Indices already handed to getChildForView; a bound header highlights these in place and only
     * scrolls to any other index.
     */
    private HashSet tabIndexes = new HashSet();

    public TabHeader(JsonData data, UiElement parent) {
        super(data, parent, 0);
        JsonData snapshot = getSnapshot();
        // A snapshot of any other type is only reported through MessageQueue, and construction
        // carries on regardless.
        if (!snapshot.getStringOrEmpty("type").equalsIgnoreCase("CONTAINERHORIZONTAL")) {
            MessageQueue.enqueue(
                    "Tab Header should be ContainerHorizontal : "
                            +getPage().getName() + "-"
                            +getParent2().getName()+ "-"
                            +getName()
            );
        }

        // Takes the parent's binding, and hasBinding then decides how tabs are built and
        // highlighted throughout this class.
        this.setBinding(parent.getBinding());


        List<UiElement> childcheck=getChildren();

        int count=childcheck.size();
        // Tabs are built only when no children exist yet; for a bound header this yields nothing
        // here, because selectedTab is still -1 at construction.
        if (count==0)
        {
            addChildren(buildTabs());
        }

        // Runs once layout is done and replays whatever setSelectedTab recorded in the meantime.
        this.pendingLayoutCallback = new TabHeaderCallback(this);
    }

    /**
     * Package-level accessors that let TabHeaderCallback read and set the pending state.
     */
    static int getPendingScrollIndex(TabHeader header) {
        return header.pendingScrollIndex;
    }

    static void setPendingScroll(TabHeader header, boolean pendingScroll) {
        header.pendingScroll = pendingScroll;
    }

    /**
     * selectedTab must be set before buildTabs runs, because a bound header with -1 builds nothing
     * and the SelectTab action takes its tab name from this value.
     */
    private void selectTabIndex(int index) {
        if(!(Integer.parseInt("0")!=0)){
            selectedTab = index;
            clearChildren();
        }
        addChildren(buildTabs());
    }

    @Override
    public View createSingleView(JsonData data) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        if(!(Integer.parseInt("0")!=0)){
                applyLayout(recyclerView);
        }
        final LinearLayoutManager layoutManager = (!(Integer.parseInt("0")!=0)) ? new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) : null;
        layoutManager.setOrientation(depth);
        recyclerView.setId(View.generateViewId());

        recyclerView.setLayoutManager(layoutManager);

        // Scroll position cached under "cursor" for this page and instance; null means none was
        // stored, and the list then starts at the top.
        Integer cursor = UiElement.getCachedInteger(getPage().getName(), (Integer.parseInt("0")!=0)? 1 : instanceId.intValue(), "cursor");
        if(cursor!=null){
            if(!(Integer.parseInt("0")!=0)){
                recyclerView.scrollToPosition(cursor);
            }
        }


        if (((TabsWidget) getParent2()).isAutoScrollSelect()) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                int selectedIndex = -1;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // The selection is committed only once scrolling settles, while onScrolled
                    // just moves the highlight; the tab name is the index as text, for example
                    // "4".
                    if (!(Integer.parseInt("0")!=0)&&newState == RecyclerView.SCROLL_STATE_IDLE && selectedIndex != -1) {
                        ((TabsWidget) getParent2()).setSelectedTabName(new StringBuilder().append("").append(selectedIndex).toString());
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // For example, with items 2 to 6 visible the centre is (2+6)/2 = 4; with items
                    // 2 to 5 visible, integer division gives 3.
                    Integer firstVisible = layoutManager.findFirstVisibleItemPosition();

                    Integer lastVisible = layoutManager.findLastVisibleItemPosition();

                    // the tab in the middle of the visible range counts as selected
                    int center = (firstVisible + lastVisible) / 2;

                    if (!(Integer.parseInt("0")!=0)) {
                        selectedIndex = center;
                    }

                    updateTabHighlight(selectedIndex);
                }
            });
        }

        attachPreDrawListener(recyclerView);

        if(!(Integer.parseInt("0")!=0)){
                applyTags(recyclerView);
        }

        ElementAdapter adapter = (!(Integer.parseInt("0")!=0)) ? new ElementAdapter(data, getBinding(), this) : null;
        if(!(Integer.parseInt("0")!=0)){
             recyclerView.setAdapter(adapter);
        }



        // Runs on the first global layout only.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first keeps later layout passes from clearing the
                // temporary variables again.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                VariableStore.getInstance().clearTemp();
            }
        });
        return recyclerView;
    }


    @Override
    public void clearViewCache() {
        // Only the view-to-header map is emptied; tabIndexes keeps every index seen before.
        viewChildMap.clear();
    }

    /**
     * Builds a bound header for one index from a copy of this snapshot and records it under child,
     * so updateTabHighlight can later compare its selectedTab.
     */
    @Override
    public ContainerView getChildForView(View child, int index) {
        JsonData pagerSnapshot = new JsonData(getSnapshot().toString());
        ContainerView header = (!(Integer.parseInt("0")!=0)) ? new TabHeader(pagerSnapshot, getParent2()) : null;
        if(!(Integer.parseInt("0")!=0)){
            ((TabHeader)header).setActivity(getActivity());
        }
        if(!(Integer.parseInt("0")!=0)){
            ((TabHeader)header).selectTabIndex(index);
        }
        if(!(Integer.parseInt("0")!=0)){
            viewChildMap.put(child, header);
            tabIndexes.add(index);
        }

        return header;
    }

    public List buildTabs() {

        List<UiElement> result = new ArrayList<>();
        // A bound header builds nothing until selectTabIndex has given it an index.
        if (hasBinding() && selectedTab == -1) return result;
        JsonData outerData = new JsonData(getSnapshot().toString());
        List<JsonData> integers = outerData.getChildren();

        List<JsonData> selectedChildren = outerData.getDataList("selectedChildren");

        int index = 0;

        for (JsonData childData : integers) {
            // Sizes default to 100%; a child's own sizeV and sizeH move to the wrapper and are
            // removed from the child, so only the wrapper carries them.
            String sizeV = "100%";
            String sizeH = "100%";

            if (!TextUtils.isEmpty(childData.getStringOrEmpty("sizeV"))) {
                sizeV = childData.getStringOrEmpty("sizeV");
                childData.removeKey("sizeV");
            }
            if (!TextUtils.isEmpty(childData.getStringOrEmpty("sizeH"))) {
                sizeH = childData.getStringOrEmpty("sizeH");
                childData.removeKey("sizeH");
            }

            // For index 2, the wrapper becomes a ContainerVertical named tab_2 with the resolved
            // sizes and the original child as its first child.
            JsonData tabdata = new JsonData("{}");

            tabdata.putString("type", "ContainerVertical");
            tabdata.putString("name", "tab_" + index);
            tabdata.putString("sizeV", sizeV);
            tabdata.putString("sizeH", sizeH);
            tabdata.appendData("children", childData);
            JsonData selTab;
            if(!(Integer.parseInt("0")!=0)) {
                selTab = new JsonData();

                // Unbound, SelectTab names the loop index; bound, every tab names selectedTab, so
                // a per-index header always selects its own index.
                if (!hasBinding()) {
                    selTab = new JsonData(
                            "{\n" +
                                    "                        \"cmd\": \"SelectTab\",\n" +
                                    "                        \"target\": \"" + getParent2().getName() + "\",\n" +

                                    "                        \"tabName\": \"" + index + "\"\n" +
                                    "                      }"
                    );
                } else {
                    if (selectedTab != -1) {
                        selTab = new JsonData(
                                "{\n" +
                                        "                        \"cmd\": \"SelectTab\",\n" +
                                        "                        \"target\": \"" + getParent2().getName() + "\",\n" +
                                        "                        \"tabName\": \"" + selectedTab + "\"\n" +
                                        "                      }"
                        );
                    }
                }

                // The child's own actions come first and SelectTab is appended last; the actions
                // are removed from the child so that only the wrapper carries them.
                if (childData.hasKey("actions")) {
                    tabdata.putDataList("actions", childData.getDataList("actions"));
                    tabdata.appendData("actions", selTab);
                    childData.removeKey("actions");
                } else {
                    tabdata.appendData("actions", selTab);
                }

            }


            // selectedChildren is used only when it matches the children one to one, for example 3
            // and 3; the matching entry, without sizes, becomes the wrapper's second child, which
            // updateTabHighlight toggles against the first.
            if (selectedChildren.size() == integers.size()) {

                JsonData selectedChild = selectedChildren.get(index);

                if (!TextUtils.isEmpty(selectedChild.getStringOrEmpty("sizeV"))) {
                    selectedChild.removeKey("sizeV");
                }
                if (!TextUtils.isEmpty(selectedChild.getStringOrEmpty("sizeH"))) {
                    selectedChild.removeKey("sizeH");
                }

                tabdata.appendData("children", selectedChild);
            }

            UiElement tab = UiElement.createElement(tabdata, this);
            // Elements that createElement returns as null are skipped, but index still advances,
            // so tab names and SelectTab values stay aligned with child positions.
            if (tab != null) {
                result.add(tab);
            }

            index++;

        }


        return result;
    }

    public void scrollToTab(int index) {
        // Expects viewHolder to already hold the RecyclerView built by createSingleView.
        RecyclerView rv = (RecyclerView) viewHolder.getView();
        rv.getLayoutManager().scrollToPosition(index);
    }

    /**
     * In a tab with two or more children, the selected tab gets setGone on child 0 and
     * show on child 1; the others get the reverse. Tabs with fewer children are untouched, and
     * -1 is ignored.
     */
    public void updateTabHighlight(int index) {
        if (!(Integer.parseInt("0")!=0)&&index != -1) {
            if (hasBinding()) {
                // Bound tabs live in separate headers in viewChildMap, so each one compares its
                // own selectedTab with index; an index never handed out is only scrolled into
                // view.
                if (tabIndexes.contains(index)) {
                    Iterator<Map.Entry> entries = viewChildMap.entrySet().iterator();
                    while (entries.hasNext()) {

                        TabHeader vc = (TabHeader) entries.next().getValue();

                        int vcTab = vc.selectedTab;
                        // The first child of each per-index header is its tab wrapper.
                        ContainerView child = (ActionButton) vc.getChildren().get(0);
                        if (!(Integer.parseInt("0")!=0)&&child == null) continue;
                        if (child.getChildren().size() > 1) {
                            if (vcTab == index) {
                                ((UiElement) child.getChildren().get(0)).setGone();
                                ((UiElement) child.getChildren().get(1)).show();
                            } else {
                                ((UiElement) child.getChildren().get(0)).show();
                                ((UiElement) child.getChildren().get(1)).setGone();
                            }
                        }
                    }
                } else {
                    scrollToTab(index);
                }
            } else {
                // Unbound, the children themselves are the tabs, so position i is compared
                // directly with index.
                for (int i = 0; i < getChildren().size(); i++) {
                    ContainerView child = (ContainerView) ((UiElement) getChildren().get(i));
                    if (child == null) continue;
                    if (child.getChildren().size() > 1) {
                        if (i == index) {
                            ((UiElement) child.getChildren().get(0)).setGone();
                            ((UiElement) child.getChildren().get(1)).show();
                        } else {
                            ((UiElement) child.getChildren().get(0)).show();
                            ((UiElement) child.getChildren().get(1)).setGone();
                        }

                    }
                }
            }
        }
    }


    @Override
    public void onFailed(String message) {

    }

    /**
     * Scrolls to index, offset by the width of the first laid-out child; for example, a width of
     * 120 places the tab 120 px from the start. It needs a binding, a pending index and at least
     * one laid-out child.
     */
    public void applyPendingScroll(int index) {
        if (pendingScrollIndex != -1 && hasBinding()) {
            RecyclerView rv = (RecyclerView) viewHolder.getView();
            LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
            View firstChild = lm.getChildAt(0);
            int headerWidth = firstChild.getWidth();

            lm.scrollToPositionWithOffset(index, headerWidth);
            pendingScrollIndex = -1;
        }
    }


    public void setSelectedTab(int index) {
        // Recorded first, so that onLayoutDone can replay the index if it cannot be applied now.
        pendingScrollIndex = index;
        if (hasBinding()) {
            // A known index is highlighted and scrolled with an offset at once; an unknown one is
            // only scrolled to, which leaves pendingScrollIndex set.
            if (tabIndexes.contains(index)) {
                updateTabHighlight(index);
                applyPendingScroll(index);
            } else {
                scrollToTab(index);
            }
        } else {
            // without a binding the highlight waits until layout is done
            if (pendingScroll) {
                updateTabHighlight(index);
                applyPendingScroll(index);
            }
        }
    }
}
