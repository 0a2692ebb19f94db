/*
 * Forwards page changes from a ViewPager to a TabsWidget. Each selection stores the position and
 * sets the tab index, and when scrolling stops the last stored position is sent as a tab name
 * string.
 */
package app.pager;

import androidx.viewpager.widget.ViewPager;

import com.quaridor.ccmd.ui.TabsWidget;

public class PageChangeListener implements ViewPager.OnPageChangeListener {

    private int scrollState = -1;
    private TabsWidget owner;

    public PageChangeListener(TabsWidget owner) {
        this.owner = owner;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // State 0 is the pager's idle state. If no page has been selected yet, the name sent is
        // "-1".
        if(i == 0){
            if(owner != null){
                owner.setSelectedTabName("" + scrollState);
            }
        }
    }

    @Override
    public void onPageSelected(int i) {
        scrollState = i;
        if(owner != null){
            owner.setSelectedTabIndex(i);
        }
    }


}
