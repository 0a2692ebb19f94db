/*
 * Renders a page with a label and a MAP element bound to a list of two stores, and checks the
 * map's pins and what a pin tap does. renderPage resets static state shared across tests, puts the
 * stores into DataManager, and sets a built but not created CcmdActivity as the render target.
 * render creates the element from its JSON, marks the data as a first-time load, renders it, lays
 * it out, drains the main looper and lays it out again. pins reads the markers back from the map
 * view's children. One test taps the second pin and checks both the selection and the Hide action;
 * the other drops the pin image.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;
import com.quaridor.suteyoil.R;
import com.squareup.picasso.PicassoProvider;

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
import app.data.VariableStore;
import app.format.DimensionValue;
import com.quaridor.ccmd.data.content.StartHost;

/**
 * A page with a MAP element bound to a list of stores, built and rendered as PageElementsTest does
 * (CcmdActivity built, not created). The map is the stand-in of stubs/com/google/android/gms/maps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MapElementTest {
    /**
     * binding makes one pin per record of Nearby.stores, and the two coordinate bindings name each
     * record's fields. The Hide on Hint is the tap action, so the label's visibility shows whether
     * the tap ran it.
     */
    private static final String PAGE = "{\"name\":\"Stores\",\"type\":\"CONTAINERVERTICAL\",\"children\":["
            + "{\"name\":\"Hint\",\"type\":\"LABEL\",\"value\":\"Pick a store\"},"
            + "{\"name\":\"StoreMap\",\"type\":\"MAP\",\"binding\":\"Nearby.stores\","
            + "\"latitudeBinding\":\"Nearby.stores.latitude\",\"longitudeBinding\":\"Nearby.stores.longitude\","
            + "\"imageSource\":\"URL\",\"pinImage\":\"http://localhost:9/pin.png\","
            + "\"actions\":[{\"cmd\":\"Hide\",\"target\":\"Hint\"}]}]}";

    private UiElement page;
    private View view;

    @Before
    public void renderPage() {
        Application app = RuntimeEnvironment.getApplication();
        StartHost.initDataManager();
        DimensionValue.setDisplayMetrics(app.getResources().getDisplayMetrics());
        // The merged manifest's provider gives Picasso its context; the pins load through Picasso.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // VariableStore.values is static, so a selection made by an earlier test would carry over
        // without this clear.
        VariableStore.values.clear();
        // A static switch, so it is set before rendering and holds for every map that this test
        // builds.
        MapElement.setAnimating(false);
        // Two records, so two pins are expected. The coordinates are strings, and the second
        // record has index 1.
        DataManager.getInstance().put("Nearby", new JsonData("{\"stores\":["
                + "{\"latitude\":\"40.0\",\"longitude\":\"-74.0\"},"
                + "{\"latitude\":\"40.2\",\"longitude\":\"-73.8\"}]}"), "no");
        // Robolectric's buildActivity without create does not run onCreate, so no content is
        // fetched. Elements render into the static CcmdActivity.instance.
        CcmdActivity.instance = Robolectric.buildActivity(CcmdActivity.class).get();
        render(PAGE);
    }

    private void render(String definition) {
        page = UiElement.createElement(new JsonData(definition), null);
        JsonData data = new JsonData();
        data.putBoolean("isFirstTimePageLoad", true);
        page.putPendingData(data);
        view = page.render(CcmdActivity.instance, data);
        // The first layout gives the map its size before the looper runs the posted map work.
        layOut();
        // The map is handed over, loads and gets its markers on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // The markers are added as child views during the idle, so a second pass lays out those
        // new children.
        layOut();
    }

    @Test
    public void eachStoreGetsAPinAndTappingOneRunsTheClickActions() {
        ViewGroup map = view.findViewById(R.id.mapView);
        List<View> pins = pins(map);
        assertEquals(2, pins.size());

        View second = pins.get(1);
        // The second pin's Marker is tagged "1", its record's index, which is the value the tap is
        // expected to store as the selection.
        assertEquals("1", ((Marker) second.getTag()).getTag());
        second.performClick();
        // The click's effects are posted to the main looper, so the idle runs them before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // "1" confirms the tapped pin's index became the selected record of Nearby.stores.
        assertEquals("1", VariableStore.getInstance().formatValue("Nearby.stores[selected]"));
        assertFalse(page.findElement("Hint", null).isVisible());
    }

    @Test
    public void storesGetPinsWithoutAPinImage() {
        // The replace removes the key together with its trailing comma, so the JSON stays valid.
        // Pins must still appear, one for each store.
        render(PAGE.replace("\"pinImage\":\"http://localhost:9/pin.png\",", ""));

        assertEquals(2, pins(view.findViewById(R.id.mapView)).size());
    }

    private void layOut() {
        // EXACTLY specs fix the size at 1080x1920 whatever the view's layout params ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The stand-in map shows each marker as a child view tagged with its Marker. */
    private static List<View> pins(ViewGroup map) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            // Only children tagged with a Marker count, so any other child view of the map is
            // skipped.
            if (map.getChildAt(i).getTag() instanceof Marker) {
                out.add(map.getChildAt(i));
            }
        }
        return out;
    }
}
