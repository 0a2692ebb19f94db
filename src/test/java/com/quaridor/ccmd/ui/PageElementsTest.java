/*
 * Renders a page holding one element of each type and checks what each element shows and how it
 * reacts to taps, drags, flings, web messages and data changes. renderPage brings up the
 * application through StartHost. It loads a configuration, a date format, offer data and the
 * content that the references resolve against, then sets up CcmdActivity. It then builds the PAGE
 * definition with UiElement.createElement and places the rendered view in the activity's page root
 * inside a vertical PercentLinearLayout. Each test works on the shared page and view fields,
 * except the one that renders its own small page. Asserts read back either the Android views,
 * through their tags, or the elements, through findElement.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaridor.ccmd.data.content.StartHost;
import com.quaridor.suteyoil.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

import app.data.ConfigManager;
import app.data.ContentManager;
import app.data.DataManager;
import app.data.JsonData;
import app.data.VariableStore;
import app.format.FormatSource;

/**
 * A page holding every element type, built by UiElement.createElement from a content definition
 * and rendered the way PageFragment does it, in a created CcmdActivity (which fetches no content
 * here: the page is put in its page root).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PageElementsTest {
    /**
     * File URI of a PNG in the source tree, resolved against the directory the tests run in, so
     * Picasso loads a real image from disk.
     */
    private static final String PHOTO = new File("src/main/res/drawable/btn_recenter.png").toURI().toString();
    /**
     * The children's order is the order expected in aPageShowsWhatEachElementHolds. Deals is bound
     * to the two Offers records, Top, Divider and Bottom share the height by percentages, and
     * Promo and Offer resolve against the elements loaded in renderPage.
     */
    private static final String PAGE = "{\"name\":\"Home\",\"type\":\"CONTAINERVERTICAL\",\"children\":["
            + "{\"name\":\"Row\",\"type\":\"CONTAINERHORIZONTAL\",\"children\":["
            + "{\"name\":\"Left\",\"type\":\"LABEL\",\"value\":\"Left text\"},"
            + "{\"name\":\"Right\",\"type\":\"LABEL\",\"value\":\"Right text\"}]},"
            + "{\"name\":\"Layers\",\"type\":\"CONTAINEROVERLAY\",\"children\":["
            + "{\"name\":\"Over\",\"type\":\"LABEL\",\"value\":\"Over text\"}]},"
            + "{\"name\":\"Deals\",\"type\":\"CONTAINEROVERLAY\",\"binding\":\"Offers.items\",\"children\":["
            + "{\"name\":\"Deal\",\"type\":\"LABEL\",\"binding\":\"Offers.items.t\"}]},"
            + "{\"name\":\"Tabs\",\"type\":\"CONTAINERTAB\",\"tabNames\":[\"One\",\"Two\"],\"children\":["
            + "{\"name\":\"T1\",\"type\":\"LABEL\",\"value\":\"Tab one\",\"sizeH\":\"50%\"},"
            + "{\"name\":\"T2\",\"type\":\"LABEL\",\"value\":\"Tab two\"}]},"
            + "{\"name\":\"Card\",\"type\":\"LABEL\",\"value\":\"Card\",\"shadow\":\"true\",\"elevation\":\"2.5\",\"swipeActions\":[{\"cmd\":\"ToggleSelection\"}]},"
            + "{\"name\":\"Photo\",\"type\":\"IMAGE\",\"imageSource\":\"URL\",\"value\":\"" + PHOTO + "\"},"
            + "{\"name\":\"Site\",\"type\":\"WEB\",\"value\":\"https://localhost/terms\",\"callBackActions\":[{\"cmd\":\"Hide\",\"target\":\"Right\"}]},"
            + "{\"name\":\"Top\",\"type\":\"LABEL\",\"value\":\"Top pane\",\"sizeV\":\"20%\"},"
            + "{\"name\":\"Divider\",\"type\":\"SPLITVIEW\",\"sizeV\":\"5%\"},"
            + "{\"name\":\"Bottom\",\"type\":\"LABEL\",\"value\":\"Bottom pane\",\"sizeV\":\"20%\"},"
            + "{\"name\":\"Promo\",\"type\":\"REFERENCE\",\"reference\":\"StaticContent.PromoCard\"},"
            + "{\"name\":\"Offer\",\"type\":\"DYNAMICREFERENCE\",\"reference\":\"offer\"},"
            + "{\"name\":\"Email\",\"type\":\"INPUTTEXT\",\"value\":\"a@b.co\"},"
            + "{\"name\":\"Day\",\"type\":\"DATEPICKER\",\"format\":\"ShortDate\",\"value\":\"03/05/2024\"},"
            + "{\"name\":\"News\",\"type\":\"TOGGLE\",\"selected\":\"true\"},"
            + "{\"name\":\"Ring\",\"type\":\"CONTAINERPROGRESS\",\"displayType\":\"FILLPROGRESS\",\"totalValue\":\"10\",\"progressValue\":\"4\"},"
            + "{\"name\":\"Punch\",\"type\":\"CONTAINERPUNCHES\",\"value\":\"punch.png\",\"imageSource\":\"local\",\"replicatingChildCount\":\"4\",\"selectedChildCount\":\"3\"},"
            + "{\"name\":\"Stores\",\"type\":\"MAP\"},"
            + "{\"name\":\"Go\",\"type\":\"BUTTON\",\"value\":\"Go\",\"actions\":[{\"cmd\":\"Hide\",\"target\":\"Left\"}]}]}";

    /**
     * The created activity that every rendered view belongs to.
     */
    private CcmdActivity activity;
    /**
     * The root element, which tests search by name with findElement.
     */
    private UiElement page;
    /**
     * The root element's rendered view, which tests search by tag.
     */
    private View view;

    @Before
    public void renderPage() throws Exception {
        // CcmdApplication.onCreate stops on a hidden string; StartHost runs its steps after the stop.
        StartHost.startApplication(null);
        // Behind ConfigManager's own stop (config.xml is read through hidden names): a configuration.
        Map<String, Object> configs = new LinkedHashMap<>();
        // The configuration has a configName and the ccmdScheme used for in-app links.
        configs.put("Staging", new JsonData("{\"\":\"Staging\",\"configName\":\"Staging\",\"ccmdScheme\":\"suteyoil://\"}"));
        ConfigManager.setApplicationConfigs(configs);
        // ShortDate is MM/dd/yyyy, the format that the Day picker names, so its value "03/05/2024"
        // is shown as written.
        FormatSource.load(new JsonData("{\"ShortDate\":{\"pattern\":\"MM/dd/yyyy\",\"type\":\"Date\"}}"));
        // Clears any state cached under the page name Home, so that each test renders the page
        // afresh.
        UiElement.clearCachedStates("Home");
        // Two records, so the bound Deals overlay shows "Deal 1" and "Deal 2".
        DataManager.getInstance().put("Offers", new JsonData("{\"items\":[{\"t\":\"Deal 1\"},{\"t\":\"Deal 2\"}]}"), "no");
        // Content that references resolve against, as ContentManager.loadElement builds it.
        ContentManager.getInstance().clearElements();
        // Promo's reference StaticContent.PromoCard is expected to show this label's "Promo text".
        ContentManager.getInstance().loadElement("PromoCard", new JsonData("{\"name\":\"PromoCard\",\"type\":\"LABEL\",\"value\":\"Promo text\"}"));
        ContentManager.getInstance().loadElement("OfferCard", new JsonData("{\"name\":\"OfferCard\",\"type\":\"LABEL\",\"value\":\"Offer text\"}"));
        // Offer's reference "offer" is expected to show "Offer text". It is reached through the
        // label named offer inside this structure, whose value names OfferCard.
        ContentManager.getInstance().loadElement("DynamicReference", new JsonData("{\"name\":\"DynamicReference\",\"type\":\"CONTAINERVERTICAL\",\"children\":["
                + "{\"name\":\"Container\",\"type\":\"CONTAINERVERTICAL\",\"children\":[{\"name\":\"DynamicReferenceContainer\",\"type\":\"CONTAINERVERTICAL\",\"children\":["
                + "{\"name\":\"offer\",\"type\":\"LABEL\",\"value\":\"OfferCard\"}]}]}]}"));
        // Android creates the manifest's content providers at start; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Robolectric's setup runs create, start and resume, so the activity's page root exists
        // for the host below.
        activity = Robolectric.buildActivity(CcmdActivity.class).setup().get();
        page = UiElement.createElement(new JsonData(PAGE), null);
        JsonData data = new JsonData();
        data.putBoolean("isFirstTimePageLoad", true);
        page.putPendingData(data);
        // Pending data marked as a first-time load before render, in the same order as
        // MapElementTest.render.
        view = page.render(activity, data);
        // As PageFragment shows it: in a vertical PercentLinearLayout in the page root.
        PercentLinearLayout host = new PercentLinearLayout(activity, null);
        host.setOrientation(LinearLayout.VERTICAL);
        host.addView(view);
        ((ViewGroup) activity.findViewById(R.id.ccmd_page_root)).addView(host, new ViewGroup.LayoutParams(-1, -1));
        // Runs the work that rendering posted to the main thread before any test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPageShowsWhatEachElementHolds() throws InterruptedException {
        // Texts come in pre-order, as the elements sit in PAGE. Empty texts and views that are not
        // VISIBLE themselves are left out.
        assertEquals(List.of("Left text", "Right text", "Over text", "Deal 1", "Deal 2", "Tab one", "Card", "Top pane", "Bottom pane", "Promo text", "Offer text", "a@b.co", "03/05/2024", "Go"),
                texts(view, new ArrayList<>()));
        // Picasso hands the loaded image over on the main thread in batches.
        for (int i = 0; i < 40 && ((ImageView) view.findViewWithTag("Photo")).getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertNotNull(((ImageView) view.findViewWithTag("Photo")).getDrawable());
        // The WebView shadow records the URL passed to loadUrl, so this checks that the element
        // loaded its value.
        assertEquals("https://localhost/terms", shadowOf((WebView) view.findViewWithTag("Site")).getLastLoadedUrl());
        assertTrue(((CompoundButton) page.findElement("News", null).getViewHolder().getView()).isChecked());
        // progressValue 4 over totalValue 10 gives 0.4.
        assertEquals(0.4f, ((ProgressWidget) page.findElement("Ring", null)).getProgressFraction(), 0.0001f);
        assertEquals(6, ((ContainerView) ((PunchesComponent) page.findElement("Punch", null)).children.get(0)).getChildren().size());
        // isShown also checks that the map's ancestors are visible and that the view is attached.
        assertTrue(page.findElement("Stores", null).getViewHolder().getView().isShown());
        // A tab's page fills the pager, whatever the size of what it holds.
        View tabPage = (View) view.findViewWithTag("T1").getParent();
        // The tab page, the parent of T1's view, must be as wide as the pager that holds it.
        assertEquals(((View) tabPage.getParent()).getWidth(), tabPage.getWidth());
        // elevation "2.5" is in dp. At density 1.0 the expected value is 2.5 * 1.0 + 0.5 = 3.0 px.
        assertEquals(2.5f * activity.getResources().getDisplayMetrics().density + 0.5f, view.findViewWithTag("Card").getElevation(), 0.001f);
        // Dragging the divider down gives the pane above it the height dragged to.
        View top = view.findViewWithTag("Top");
        View divider = view.findViewWithTag("Divider");
        // Down at y 5 and a move to y 105 20 ms later drags the divider 100 px down. With a
        // measured height of 300, Top's height becomes 400.
        touch(divider, MotionEvent.ACTION_DOWN, 10, 5, 0);
        touch(divider, MotionEvent.ACTION_MOVE, 10, 105, 20);
        assertEquals(top.getMeasuredHeight() + 100, top.getLayoutParams().height);
    }

    @Test
    public void tappingAButtonRunsItsClickActions() {
        View left = view.findViewWithTag("Left");
        // The label starts visible, so the change after the click is due to the button.
        assertEquals(View.VISIBLE, left.getVisibility());

        view.findViewWithTag("Go").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(page.findElement("Left", null).isVisible());
        // Hide makes the view INVISIBLE, not GONE, so it still takes its space in the layout.
        assertEquals(View.INVISIBLE, left.getVisibility());
    }

    @Test
    public void aButtonRunsThePagesClickActionsOnceThePageIsShownAgain() {
        // The Tap button has no actions of its own. The Hide on Note belongs to the page
        // container, so a hidden Note shows that the page's actions ran on the tap.
        UiElement shown = UiElement.createElement(new JsonData("{\"name\":\"Again\",\"type\":\"CONTAINERVERTICAL\",\"actions\":[{\"cmd\":\"Hide\",\"target\":\"Note\"}],"
                + "\"children\":[{\"name\":\"Tap\",\"type\":\"BUTTON\",\"value\":\"Tap\"},{\"name\":\"Note\",\"type\":\"LABEL\",\"value\":\"Note\"}]}"), null);
        shown.putPendingData(new JsonData());
        View again = shown.render(activity, new JsonData());

        again.findViewWithTag("Tap").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(shown.findElement("Note", null).isVisible());
    }

    @Test
    public void aMessageFromTheWebPageRunsTheCallbackActions() {
        WebView web = view.findViewWithTag("Site");
        ((Distance.JsBridge) shadowOf(web).getJavascriptInterface("Android")).receiveMessage("\"paid\"");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("paid", DataManager.getInstance().getValue("WebCallBackData.message"));
        assertFalse(page.findElement("Right", null).isVisible());
    }

    @Test
    public void aBoundOverlayShowsTheRecordsOfItsDataOnceAfterAChange() {
        // What PageFragment.onStart and (behind its hidden-string check) onResume do for the page
        VariableStore.getInstance().addListener(page);
        // With the page listening and events on, the put below replaces Offers with a single
        // record and notifies the page.
        DataManager.getInstance().enableEvents();
        DataManager.getInstance().put("Offers", new JsonData("{\"items\":[{\"t\":\"Deal 3\"}]}"), "no");
        // Delivers the change on the main looper while events are still enabled.
        shadowOf(Looper.getMainLooper()).idle();
        // and onPause and onStop
        DataManager.getInstance().disableEvents();
        // Events are turned off and the store restored after the update, as the page does when it
        // goes away.
        VariableStore.getInstance().restore();

        // Only "Deal 3" may remain: the two earlier records must be gone, and the new one must not
        // be shown twice.
        assertEquals(List.of("Deal 3"), texts(page.findElement("Deals", null).getViewHolder().getView(), new ArrayList<>()));
    }

    @Test
    public void aVerticalFlingRunsTheSwipeActionsOnce() {
        // The label's touch listener sits on its text view; ToggleSelection run twice would undo
        // itself.
        View text = ((ViewGroup) view.findViewWithTag("Card")).getChildAt(0);
        // Down at y 400, a move to y 250 and up at y 100 within 40 ms make a fast upward drag of
        // 300 px.
        touch(text, MotionEvent.ACTION_DOWN, 10, 400, 0);
        touch(text, MotionEvent.ACTION_MOVE, 10, 250, 20);
        touch(text, MotionEvent.ACTION_UP, 10, 100, 40);

        // Selected only if ToggleSelection ran an odd number of times, so a second run would leave
        // it unselected.
        assertTrue(page.findElement("Card", null).isSelected());
    }

    private static void touch(View v, int action, float x, float y, long time) {
        // The down time is 0 and the event time is the given time, so the gaps between calls set
        // the gesture's speed.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        v.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once the view has handled it.
        event.recycle();
    }

    private static List<String> texts(View v, List<String> out) {
        // Unlike CcmdActivityStartTest.texts, this checks only the view's own visibility, not its
        // ancestors', and skips empty texts.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }
}
