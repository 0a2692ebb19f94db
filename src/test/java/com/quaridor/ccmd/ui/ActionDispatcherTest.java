package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.data.DataLoader;
import app.data.DataManager;
import app.data.JsonData;
import app.format.StateCache;

import app.datepicker.ActionHelper;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;


/**
 * The jobs of ActionDispatcher as an element click joins it: a button of a page built from
 * src/test/resources/dispatcher/pages.json hands its actions to ActionHelper.dispatchEvent (what
 * ClickTask does), which builds and executes one ActionDispatcher per action.
 * The start stops on a hidden string (CcmdActivity.onCreate -> DataLoader.initialize reads the API
 * action files through the hidden-name asset reader), so the activity is the attached, not yet
 * created CcmdActivity, and the tests begin behind that stop with the program's own steps after
 * it (ExpressionEvaluator.initialize, DataManager.init, SessionState.setActivity,
 * DataLoader.initialize up to the read).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActionDispatcherTest {
    private CcmdActivity activity;
    private UiElement page;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(CcmdActivity.class).get();
        ExpressionEvaluator.initialize();
        SessionState.getInstance().setActivity(activity);
        try {
            DataManager.getInstance().init(activity.getApplicationContext());
        } catch (Throwable hiddenAssetRead) {
            // stops at the hidden-name asset reader, after the context is kept
        }
        try {
            DataLoader.Companion.getInstance().initialize(activity.getApplicationContext());
        } catch (Throwable hiddenAssetRead) {
            // the same stop, after the context is kept
        }
        JsonData content = new JsonData(new String(Files.readAllBytes(PAGES), StandardCharsets.UTF_8));
        page = UiElement.createElement(content.getObject("projectContent").getDataList("children").get(0), null);
    }

    private void click(String elementName) {
        UiElement button = page.findElement(elementName, null);
        assertNotNull(elementName, button);
        ActionHelper.dispatchEvent(button, "CLICK", activity, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gotoToThePageAlreadyShownSucceedsWithoutNavigating() {
        JsonData session = new JsonData("{\"currentPage\":{\"value\":\"Second\"}}");
        DataManager.getInstance().put("Internal_SessionData", session, "no");

        click("GotoButton");

        assertEquals("success", StateCache.Companion.getInstance().get("GOTO"));
    }

    @Test
    public void setChangesTheTargetElementOnThePage() {
        click("SetButton");

        assertEquals("success", StateCache.Companion.getInstance().get("SET"));
        assertEquals("Changed", page.findElement("Greeting", null).getDefinition().getStringOrEmpty("text"));
    }

    @Test
    public void dataCommandsFilterSortAndSetTheirTargets() throws Exception {
        DataManager.getInstance().put("Stations", new JsonData("{\"list\":["
                + "{\"name\":\"Pier\",\"status\":\"closed\"},{\"name\":\"Harbour\",\"status\":\"open\"},"
                + "{\"name\":\"Anchor\",\"status\":\"open\"}]}"), "no");

        click("DataButton");

        JsonData stations = DataManager.getInstance().getData("Stations");
        List<String> open = new ArrayList<>();
        for (JsonData s : stations.getDataList("open")) open.add(s.getStringOrEmpty("name"));
        List<String> sorted = new ArrayList<>();
        for (JsonData s : stations.getDataList("sorted")) sorted.add(s.getStringOrEmpty("name"));
        assertEquals(List.of("Harbour", "Anchor"), open);
        assertEquals(List.of("Anchor", "Harbour", "Pier"), sorted);
        assertEquals("Harbour", stations.getStringOrEmpty("chosen"));
    }

    @Test
    public void openUrlStartsTheBrowserOnTheExpandedAddress() throws Exception {
        click("UrlButton");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://example.com/help"), started.getData());
        assertEquals("success", StateCache.Companion.getInstance().get("OPENURL"));
    }

    private static final Path PAGES = Paths.get("src", "test", "resources", "dispatcher", "pages.json");
}
