/*
 * A Robolectric test builds a page holding a tab container from JSON, renders it into the page
 * root of a set-up CcmdActivity, and checks that clicking a header button switches the pager. It
 * first checks that the pager starts on item 0 with only the first tab's child rendered. It then
 * clicks the "toTwo" button and idles the main looper so queued work runs. Finally it checks the
 * pager index, the second child's placement, the cached tab position and the header visibility.
 * isInside walks the parent chain to tell whether a view sits within the pager.
 */
package app.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.data.JsonData;

import com.quaridor.ccmd.data.content.StartHost;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.TabsWidget;
import com.quaridor.ccmd.ui.UiElement;
import com.quaridor.suteyoil.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A tab container's pages are fragments in a pager, so the page is shown in a created CcmdActivity;
 * the application begins behind CcmdApplication.onCreate's hidden-string stop (see StartHost).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PagerTest {
    /**
     * The page holds one ContainerTab named "tabs" with the tab names One and Two. Its header has
     * two vertical containers, each pairing a SelectTab button with a label, and its children t1
     * and t2 are the two tab pages.
     */
    private static final String PAGE = "{\"type\":\"ContainerVertical\",\"name\":\"home\",\"children\":["
            + "{\"type\":\"ContainerTab\",\"name\":\"tabs\",\"tabNames\":[\"One\",\"Two\"],"
            + "\"tabHeader\":{\"type\":\"ContainerHorizontal\",\"name\":\"header\",\"sizeV\":\"40m\",\"children\":["
            + "{\"type\":\"ContainerVertical\",\"name\":\"tabOne\",\"children\":[{\"type\":\"Button\",\"name\":\"toOne\",\"value\":\"One\",\"actions\":[{\"cmd\":\"SelectTab\",\"target\":\"tabs\",\"tabName\":\"One\"}]},{\"type\":\"Label\",\"name\":\"oneOn\",\"value\":\"One\"}]},"
            + "{\"type\":\"ContainerVertical\",\"name\":\"tabTwo\",\"children\":[{\"type\":\"Button\",\"name\":\"toTwo\",\"value\":\"Two\",\"actions\":[{\"cmd\":\"SelectTab\",\"target\":\"tabs\",\"tabName\":\"Two\"}]},{\"type\":\"Label\",\"name\":\"twoOn\",\"value\":\"Two\"}]}]},"
            + "\"children\":[{\"type\":\"Label\",\"name\":\"t1\",\"value\":\"Tab one\"},{\"type\":\"Label\",\"name\":\"t2\",\"value\":\"Tab two\"}]}]}";

    @Test
    public void tappingAHeaderTabShowsThatTabsPage() throws Exception {
        StartHost.startApplication(null);
        // setup() drives the activity through create, start and resume, so its page root view
        // exists for the addView below.
        CcmdActivity activity = Robolectric.buildActivity(CcmdActivity.class).setup().get();
        UiElement page = UiElement.createElement(new JsonData(PAGE), null);
        // shown where PageFragment puts a page
        ((ViewGroup) activity.findViewById(R.id.ccmd_page_root)).addView(page.render(activity, new JsonData("{\"isFirstTimePageLoad\":true}")));
        // Idling the main looper runs work posted during rendering, so the pager's first page
        // exists before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        TabsWidget tabs = (TabsWidget) page.findElement("tabs", null);
        UiElement one = page.findElement("t1", null);
        UiElement two = page.findElement("t2", null);
        // The pager is searched for inside this tabs widget's own view, so the ancestry checks
        // below refer to this widget's pager.
        PagingViewPager pager = StartHost.find(tabs.getViewHolder().getView(), PagingViewPager.class);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(isInside(one.getViewHolder().getView(), pager));
        // Before the second tab is selected, t2 has no view holder, so at this point only the
        // current page's content has been rendered.
        assertNull(two.getViewHolder());

        // The "toTwo" button carries a SelectTab action targeting "tabs" with tab name "Two",
        // which is index 1 in tabNames.
        tabs.getTabHeader().findElement("toTwo", null).getViewHolder().getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, pager.getCurrentItem());
        assertTrue(isInside(two.getViewHolder().getView(), pager));
        // The selection is cached under the page name, the widget instance and the key
        // "tabPosition", and it is stored as the tab name "Two" rather than the index 1.
        assertEquals("Two", UiElement.getCachedValue(page.getName(), tabs.getInstanceId(), "tabPosition"));
        // The selected tab shows its second child, its selected look; the others their first.
        assertEquals(View.VISIBLE, tabs.getTabHeader().findElement("twoOn", null).getViewHolder().getView().getVisibility());
        assertEquals(View.GONE, tabs.getTabHeader().findElement("toTwo", null).getViewHolder().getView().getVisibility());
        assertEquals(View.GONE, tabs.getTabHeader().findElement("oneOn", null).getViewHolder().getView().getVisibility());
    }

    /**
     * Returns true when ancestor is the view itself or any view up its parent chain. The loop ends
     * once getParent yields something that is not a View, such as null.
     */
    private static boolean isInside(View view, View ancestor) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v == ancestor) {
                return true;
            }
        }
        return false;
    }
}
