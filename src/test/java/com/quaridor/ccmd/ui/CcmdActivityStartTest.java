/*
 * Checks that starting the app against a local StubServer serving start-pages.json ends with
 * CcmdActivity showing the default page of the fetched content. startServer gives each test a
 * fresh server and stopServer stops it. StartHost.boot drives the application and the activity
 * through their start, and the test then reads the server's recorded requests and the texts of the
 * activity's page container. The texts helper is package-visible, so DeepLinkTest reuses it to
 * read pages.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaridor.ccmd.data.content.StartHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The start: CcmdActivity fetches the content from the URL in "debugJsonSourceURL" (the stand-in
 * server, serving src/test/resources/start-pages.json) and shows the default page built from it. The
 * application begins behind CcmdApplication.onCreate's hidden-string stop (see StartHost).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CcmdActivityStartTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(java.nio.file.Paths.get("src", "test", "resources", "start-pages.json"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void defaultPageOfTheFetchedContentIsShown() throws Exception {
        StartHost.Start start = StartHost.boot(server);

        // The message gives the reason applicationStop must be set: the start has to have passed
        // through CcmdApplication.onCreate's stop rather than skipped it.
        assertNotNull("CcmdApplication.onCreate stops on a hidden string", start.applicationStop);
        // Index 0 is the first request the server recorded, so the content fetch must come before
        // any other request.
        assertTrue(server.received.get(0).startsWith("GET /content"));
        assertEquals(View.VISIBLE, start.activity.binding.secondaryContainer.getVisibility());
        List<String> texts = texts(start.activity.binding.secondaryContainer, new ArrayList<>());
        // Using the collected list as the failure message shows every text that was visible when
        // the welcome text is missing.
        assertTrue(texts.toString(), texts.contains("Welcome to Suteyoil"));
    }

    /**
     * Pre-order walk: a view's own text is added before its children's, and every child of a group
     * is visited. isShown is false when the view or any ancestor is not VISIBLE, so hidden texts
     * are left out. The same found list is appended to and returned.
     */
    static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView && view.isShown()) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
