package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.data.DataManager;
import app.data.JsonData;
import app.format.DimensionValue;

/**
 * A page built by UiElement.createElement from a content definition, reset and rendered the way
 * PageFragment does it. CcmdActivity is only built, not created, so it fetches no content; it hosts
 * the page, which is measured and laid out by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PageElementsTest {
    private static final String PAGE = "{\"name\":\"Home\",\"type\":\"CONTAINERVERTICAL\",\"children\":["
            + "{\"name\":\"Row\",\"type\":\"CONTAINERHORIZONTAL\",\"children\":["
            + "{\"name\":\"Left\",\"type\":\"LABEL\",\"value\":\"Left text\"},"
            + "{\"name\":\"Right\",\"type\":\"LABEL\",\"value\":\"Right text\"}]},"
            + "{\"name\":\"Layers\",\"type\":\"CONTAINEROVERLAY\",\"children\":["
            + "{\"name\":\"Over\",\"type\":\"LABEL\",\"value\":\"Over text\"}]},"
            + "{\"name\":\"Tabs\",\"type\":\"CONTAINERTAB\",\"tabNames\":[\"One\",\"Two\"],\"children\":["
            + "{\"name\":\"T1\",\"type\":\"LABEL\",\"value\":\"Tab one\"},"
            + "{\"name\":\"T2\",\"type\":\"LABEL\",\"value\":\"Tab two\"}]},"
            + "{\"name\":\"Card\",\"type\":\"LABEL\",\"value\":\"Card\",\"swipeActions\":[{\"cmd\":\"ToggleSelection\"}]},"
            + "{\"name\":\"Go\",\"type\":\"BUTTON\",\"value\":\"Go\",\"actions\":[{\"cmd\":\"Hide\",\"target\":\"Left\"}]}]}";

    private CcmdActivity activity;
    private UiElement page;
    private View view;

    @Before
    public void renderPage() {
        // The steps of CcmdApplication.onCreate that elements use
        Application app = RuntimeEnvironment.getApplication();
        try {
            DataManager.getInstance().init(app);
        } catch (Exception hiddenAssetName) {
            // Reading the launch-actions asset may stop on a hidden name; the context is set first.
        }
        DimensionValue.setDisplayMetrics(app.getResources().getDisplayMetrics());
        activity = Robolectric.buildActivity(CcmdActivity.class).get();
        CcmdActivity.instance = activity;
        page = UiElement.createElement(new JsonData(PAGE), null);
        JsonData data = new JsonData();
        data.putBoolean("isFirstTimePageLoad", true);
        page.putPendingData(data);
        view = page.render(activity, data);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    @Test
    public void aPageShowsTheTextOfEveryElementInItsContainers() {
        assertEquals(List.of("Left text", "Right text", "Over text", "Card", "Go"), texts(view, new ArrayList<>()));
        // The tab pages are fragments, shown once the activity runs; the tab container is placed.
        assertNotNull(view.findViewWithTag("Tabs"));
    }

    @Test
    public void tappingAButtonRunsItsClickActions() {
        View left = view.findViewWithTag("Left");
        assertEquals(View.VISIBLE, left.getVisibility());

        view.findViewWithTag("Go").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(page.findElement("Left", null).isVisible());
        assertEquals(View.INVISIBLE, left.getVisibility());
    }

    @Test
    public void aVerticalFlingRunsTheSwipeActionsOnce() {
        // The label's touch listener sits on its text view; ToggleSelection run twice would undo
        // itself.
        View text = ((ViewGroup) view.findViewWithTag("Card")).getChildAt(0);
        touch(text, MotionEvent.ACTION_DOWN, 10, 400, 0);
        touch(text, MotionEvent.ACTION_MOVE, 10, 250, 20);
        touch(text, MotionEvent.ACTION_UP, 10, 100, 40);

        assertTrue(page.findElement("Card", null).isSelected());
    }

    private static void touch(View v, int action, float x, float y, long time) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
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
