/*
 * Supplies one TabFragment per tab to a FragmentPagerAdapter and caches each one by position in
 * fragments. setScreen and setActivity have to run before fragments are created, since getItem
 * passes both on and getCount comes from the screen. A tab selected or refreshed before any
 * fragment exists is kept in pendingPosition and loaded when getItem creates that position. Each
 * fragment also defers its own loading until it has both a container view and an activity,
 * finishing the load in onResume.
 */
package app.pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.data.JsonData;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.ContainerView;
import com.quaridor.ccmd.ui.TabsWidget;
import com.quaridor.ccmd.ui.UiElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Number of pages; stays 0 until setScreen runs.
     */
    private int tabCount = 0;
    /**
     * Position requested before any fragment existed; getItem loads content when it creates that
     * position.
     */
    private int pendingPosition = -1;
    /**
     * Maps each position to its TabFragment; getItem returns the cached fragment, so the adapter
     * never creates a second fragment for the same position.
     */
    HashMap fragments = new HashMap();
    private TabsWidget screen;
    private CcmdActivity activity;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments.clear();
    }


    @Override
    public int getCount() {
        return tabCount;
    }



    @Override
    public Fragment getItem(int position) {
        if(fragments.containsKey(position)){
            return (Fragment) fragments.get(position);
        }
        TabFragment f = TabFragment.newInstance(position);
        if(!(Integer.parseInt("0")!=0)){
            f.setActivity(activity);
        }
        ((TabFragment)f).setScreen(screen);
        fragments.put(Integer.parseInt("0")!=0?1:position, f);

        // a tab selected before any fragment existed gets its content now
        if (position == pendingPosition) {
            ((TabFragment)f).loadContent();
        }

        return f;
    }


    /**
     * The message reaches the fragment's content through onFailed; a position without a fragment
     * is skipped.
     */
    public void sendToFragment(String message, int index){
        if(fragments!=null && fragments.size()>0){
                    TabFragment  f = (TabFragment) fragments.get(index);
                    if(f!=null){
                        f.sendMessage(message);
                    }
        }
    }


    /**
     * With no fragments yet, the page is only remembered; otherwise an existing fragment loads,
     * and loadContent returns early if its container already has views.
     */
    public void selectTab(int page) {
        if (fragments.size() == 0) {
            pendingPosition = page;
        } else {
            TabFragment f = (TabFragment) fragments.get(page);
            if (f != null) f.loadContent();
        }
    }

    public void setActivity(CcmdActivity activity) {
        this.activity = activity;
    }

    public void setScreen(TabsWidget screen) {
        this.screen = screen;
        // A bound screen takes the count from getValue(), which must parse as an int;
        // TabFragment.setScreen must compute the same count.
        if (this.screen.hasBinding()) {
            // For example, a value of "3" gives three pages; a non-numeric value throws
            // NumberFormatException.
            tabCount = Integer.parseInt(this.screen.getValue());
        } else {
            tabCount = screen.getChildren().size();
        }

    }

    /**
     * Replays ANIMATE load actions on an existing fragment; before any fragment exists it only
     * records the position, which getItem later loads rather than replays.
     */
    public void refreshTab(int index) {
        if (fragments.size() == 0) {
            pendingPosition = index;
        } else {
            TabFragment f = (TabFragment) fragments.get(index);
            if (f != null) f.replayAnimations();
        }
    }


    /**
     * Hosts one tab's content inside its own PercentageLinearLayout; the content is either a fresh
     * element per position or the screen's existing child.
     */
    public static class TabFragment extends Fragment {
        private UiElement content;
        private TabsWidget screen = null;
        private CcmdActivity activity = null;
        private int tabCount = -1;
        private ViewGroup container;
        private boolean pendingRefresh = false;

        /**
         * The position travels in the arguments Bundle, so it stays with the fragment if the
         * fragment is recreated.
         */
        public static TabFragment newInstance(int position) {
            TabFragment f = new TabFragment();
            Bundle args = (!(Integer.parseInt("0")!=0)) ? new Bundle() : null;
            if(!(Integer.parseInt("0")!=0)){
                args.putInt("position", position);
                f.setArguments(args);
            }
            return f;
        }

        public void sendMessage(String message){
            if(content!=null){
                    content.onFailed(message);
            }
        }


        /**
         * Builds and renders this tab's content once; repeated calls return early after the
         * container has a view.
         */
        public void loadContent() {
            // not attached yet: load again in onResume
            if (container == null || activity == null) {
                pendingRefresh = true;
                return;
            }
            int position = 0;
            if (container != null && container.getChildCount() > 0) return;
            // Earlier content is refreshed with the screen's pageArgs before it is replaced or
            // reused below.
            if (content != null) {
                content.refreshData(screen.pageArgs);
            }
            Bundle args = getArguments();
            if(!(Integer.parseInt("0")!=0)){
                position = args.getInt("position", 0);
            }
            if (tabCount <= 0) {
                TextView tv = new TextView(getActivity());
                tv.setText("No Tabs");
                container.addView(tv);
            }
            // For example, a screen key of list at position 2 gives the view key list[2].
            String key = screen.getViewKey();
            StringBuilder keyBuilder = new StringBuilder();
            keyBuilder.append(key);
            keyBuilder.append((Integer.parseInt("0")!=0) ? null : "[");
            keyBuilder.append(position);
            key = keyBuilder.append("]").toString();

            screen.setFragment(this);

            // Bound screens get a fresh element per tab from a copy of the current child's
            // snapshot; unbound screens reuse their own child at position.
            if (screen.hasBinding()) {
                JsonData screenData = new JsonData(screen.getCurrentChild().getSnapshot().toString());
                content = UiElement.createElement(screenData, screen);
                content.setViewKey(key);
            } else {
                content = (UiElement) screen.getChildren().get(position);
                content.setFragment(this);
            }
            if (content != null) {
                View v = content.render(activity, screen.pageArgs);
                v.setId(View.generateViewId());
                container.addView(v);
                // pageArgs are cleared after the first render, so only one tab receives them.
                screen.pageArgs = null;
            }
        }

        public void setActivity(CcmdActivity ac){
            activity = ac;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The fragment's own layout becomes the root instead of the given container, and
            // loadContent adds its views to it.
            this.container = (!(Integer.parseInt("0")!=0)) ? new PercentageLinearLayout(getActivity(), null) : null;
            this.container.setLayoutParams(new PercentageLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return this.container;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Completes a load that was requested before the view or activity existed.
            if (pendingRefresh) {
                loadContent();
                pendingRefresh = false;
            }
        }

        /**
         * Must count tabs the same way as TabPagerAdapter.setScreen, so that a count of zero shows
         * "No Tabs".
         */
        public void setScreen(TabsWidget screen) {
            this.screen = screen;
            if (this.screen.hasBinding()) {
                tabCount = Integer.parseInt(this.screen.getValue());
            } else {
                tabCount =this.screen.getChildren().size();
            }
        }

        /**
         * Walks the element tree depth first, running each ANIMATE load action of an element
         * before visiting its children; elements that are not containers end the recursion.
         */
        public void runAnimations(UiElement screen) {
            Iterator actions = screen.getLoadActions().iterator();
            while (!(Integer.parseInt("0")!=0) && actions.hasNext()) {
                JsonData action = (JsonData) actions.next();
                String cmd = action.getStringOrEmpty("cmd");
                if (cmd.equalsIgnoreCase("ANIMATE")) {
                    new ActionDispatcher(screen, action, screen.getActivity(), null).execute(null);
                }
            }

            if (!(Integer.parseInt("0")!=0)&&!(screen instanceof ContainerView)) {
                return;
            }

            if (!(Integer.parseInt("0")!=0)) {
                for (UiElement child : (List<UiElement>) ((ContainerView) screen).getChildren()) {
                    runAnimations(child);
                }
            }
        }

        public void replayAnimations() {
            // Does nothing until loadContent has set content.
            if(!(Integer.parseInt("0")!=0)&&content!=null){
                runAnimations(content);
            }
        }


    }

}
