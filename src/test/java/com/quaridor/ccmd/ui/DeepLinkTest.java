package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import app.credentials.CredentialsHolder;
import app.data.BranchDeepLink;
import app.data.DataManager;
import app.data.JsonData;

import com.quaridor.ccmd.data.content.StartHost;
import com.quaridor.suteyoil.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * A deep link opening its page: CcmdActivity takes the link from its launch intent (as
 * SplashActivity hands on what BranchDeepLink resolved, or from a push notification), and once the
 * content is in, handleDeepLink runs the update check and DeepLinkHandler opens the page that the
 * link's path names. The start runs as in CcmdActivityStartTest (StartHost), on
 * src/test/resources/device/pages.json (default page "AddCard", linked page "Offers").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeepLinkTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(Paths.get("src", "test", "resources", "device", "pages.json"));
    }

    @After
    public void stopServer() {
        server.stop();
        // a member logged in by a test stays logged out for the next, as logoutAndNavigate clears it
        DataManager.getInstance().put("Internal_CredentialsData", null, "secure");
        CredentialsHolder.getInstance().load();
    }

    @Test
    public void branchLinkOpensItsPageWithItsParameters() throws Exception {
        StartHost.startApplication(server);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://suteyoil.app.link/fuel10"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).create().get();
        // SplashActivity.onStart's BranchDeepLink.start, up to the Branch session that asks Branch's
        // servers; the SDK then answers the callback with the link's data, as here
        BranchDeepLink.Companion.setActivity(splash);
        BranchDeepLink.Companion.setIntent(link);
        BranchDeepLink.getCallback().onInitFinished(new JSONObject(
                "{\"+clicked_branch_link\":true,\"$deeplink\":\"suteyoil://open/Offers?promo=FUEL10\"}"), null);

        StartHost.Start start = StartHost.launch(server, shadowOf(splash).getNextStartedActivity());
        StartHost.pageResumed(start.activity);

        assertEquals("Offers", start.activity.getCurrentPage());
        assertEquals("FUEL10", DataManager.getInstance().getData("DeepLinkData").getStringOrEmpty("promo"));
        // the linked page's own onResume stops in turn; then its deepLinkActions run (a SET of its
        // OfferCode label to the link's promo)
        StartHost.pageResumed(start.activity);
        List<String> texts = CcmdActivityStartTest.texts(start.activity.binding.secondaryContainer, new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Offers of the week") && texts.contains("FUEL10"));
    }

    @Test
    public void appLinkOnTheBranchHostResolvesToSplashActivity() {
        Context app = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + app.getString(R.string.branch_app_link_host) + "/fuel10"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(link, 0);

        assertEquals(1, found.size());
        assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);
    }

    @Test
    public void pushNotificationLinkOpensItsPage() throws Exception {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("suteyoil://open/Offers?promo=PUSH5"))
                .putExtra("launchFrom", "PushNotification");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(CcmdActivity.class.getName(), found.get(0).activityInfo.name);

        StartHost.Start start = StartHost.boot(server, launch);
        StartHost.pageResumed(start.activity);
        assertEquals("Offers", start.activity.getCurrentPage());
        StartHost.pageResumed(start.activity);
        assertTrue(CcmdActivityStartTest.texts(start.activity.binding.secondaryContainer, new ArrayList<>()).contains("PUSH5"));
    }

    @Test
    public void linkToAMembersPageOpensItOnceLoggedIn() throws Exception {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("suteyoil://open/Rewards"))
                .putExtra("launchFrom", "PushNotification");
        StartHost.Start start = StartHost.boot(server, launch);
        StartHost.pageResumed(start.activity);
        assertEquals("AddCard", start.activity.getCurrentPage());

        // the login reply (the login request stops on ApiClient's hidden auth headers), then the
        // page that the login goes on to
        CredentialsHolder.getInstance().saveToken("{\"memberAccessToken\":\"t1\",\"userId\":\"42\"}");
        new ActionDispatcher(null, new JsonData("{\"cmd\":\"Goto\",\"target\":\"Offers\"}"), start.activity, null).execute(null);
        StartHost.pageResumed(start.activity);

        assertEquals("Rewards", start.activity.getCurrentPage());
    }
}
