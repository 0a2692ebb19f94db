package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.data.ConfigManager;
import app.data.DataLoader;
import app.data.DataManager;
import app.data.JsonData;
import app.format.StateCache;

import com.quaridor.ccmd.data.content.StartHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The jobs of ActionDispatcher as the program joins them: the app boots on the stand-in server's
 * content (src/test/resources/dispatcher/pages.json), a button of the shown page is clicked, and
 * its ClickListener hands the element's actions to ActionHelper.dispatchEvent, which builds and
 * executes one ActionDispatcher per action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = StartHost.RecordingJobScheduler.class)
public class ActionDispatcherTest {
    private StubServer server;
    private CcmdActivity activity;

    @Before
    public void boot() throws Exception {
        server = StubServer.start(Paths.get("src", "test", "resources", "dispatcher", "pages.json"));
        activity = StartHost.boot(server.url(StubServer.CONTENT)).activity;
        assertTrue(texts(activity.binding.secondaryContainer).toString(),
                texts(activity.binding.secondaryContainer).contains("Hello"));
    }

    @After
    public void stop() {
        server.stop();
    }

    private void click(String elementName) throws InterruptedException {
        View button = activity.findViewByTag(elementName);
        assertNotNull(elementName + " is not shown", button);
        button.performClick();
        StartHost.runEnqueuedContentWork();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gotoShowsTheTargetPage() throws Exception {
        click("GotoButton");

        List<String> shown = texts(activity.binding.secondaryContainer);
        assertTrue(shown.toString(), shown.contains("Second page") && !shown.contains("Hello"));
    }

    @Test
    public void customPopupIsShownAndClosed() throws Exception {
        click("PopupButton");
        assertEquals(View.VISIBLE, activity.binding.primaryContainer.getVisibility());
        assertTrue(texts(activity.binding.primaryContainer).contains("Notice text"));

        click("CloseButton");
        assertEquals(View.GONE, activity.binding.primaryContainer.getVisibility());
    }

    @Test
    public void setChangesTheTargetElementOnThePage() throws Exception {
        click("SetButton");

        assertEquals("success", StateCache.Companion.getInstance().get("SET"));
        assertTrue(texts(activity.binding.secondaryContainer).contains("Changed"));
    }

    @Test
    public void dataCommandsFilterSortAndSetTheirTargets() throws Exception {
        DataManager.getInstance().put("Stations", new JsonData("{\"list\":["
                + "{\"name\":\"Pier\",\"open\":\"no\"},{\"name\":\"Harbour\",\"open\":\"yes\"},"
                + "{\"name\":\"Anchor\",\"open\":\"yes\"}]}"), "no");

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

    @Test
    public void apiCommandReachesTheServer() throws Exception {
        Map<String, Object> configs = new LinkedHashMap<>();
        configs.put("Staging", new JsonData(new JSONObject().put("apiBaseUrl", server.url(StubServer.API))));
        ConfigManager.setAppContext(activity.getApplicationContext());
        ConfigManager.setApplicationConfigs(configs);
        // The API action files are read through the hidden-name asset reader; the test begins
        // behind it, with GETPAYMENTCARDCONFIG's entry of assets/ApiActions.json in DataLoader's
        // table as that read would leave it.
        if (DataLoader.Companion.getInstance().getApiAction("GETPAYMENTCARDCONFIG").isEmpty()) {
            String text = new String(Files.readAllBytes(Paths.get("src", "main", "assets", "ApiActions.json")), StandardCharsets.UTF_8);
            Map<String, Object> apiActions = ReflectionHelpers.getStaticField(DataLoader.class, "apiActions");
            apiActions.put("GETPAYMENTCARDCONFIG", new JsonData(text).getObject("GETPAYMENTCARDCONFIG"));
        }

        click("ApiButton");

        long end = System.currentTimeMillis() + 10000;
        while (!received("GET /api/card/config") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(server.received.toString(), received("GET /api/card/config"));
    }

    private boolean received(String prefix) {
        synchronized (server.received) {
            for (String request : server.received) {
                if (request.startsWith(prefix)) return true;
            }
        }
        return false;
    }

    static List<String> texts(View view) {
        return CcmdActivityStartTest.texts(view, new ArrayList<>());
    }
}
