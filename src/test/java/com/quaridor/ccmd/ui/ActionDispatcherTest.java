/*
 * Drives ActionDispatcher commands from end to end. Most tests build the first page of pages.json
 * in setUp and fire a button's CLICK actions through ActionHelper.dispatchEvent, then read each
 * command's outcome from StateCache, keyed by command name, or from DataManager containers and
 * views. Tests that need real views, popups, navigation, analytics or sign-in start the whole
 * program with boot against a StubServer. They tap views with synthetic touches and use navigate
 * and untilLoadFinished to carry on past page stops and wait for loads. The server is stopped
 * after each test, and the member tests reset stored credentials in finally blocks.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.credentials.CredentialsHolder;
import app.data.DataLoader;
import app.data.DataManager;
import app.data.JsonData;
import app.data.VariableStore;
import app.format.StateCache;

import app.datepicker.ActionDataMerger;
import app.datepicker.ActionHelper;
import app.member.LoginHelper;
import app.member.MemberRequestsTest;
import com.quaridor.ccmd.data.content.StartHost;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;

import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;


/**
 * The jobs of ActionDispatcher as an element click joins it: a button of a page built from
 * src/test/resources/dispatcher/pages.json hands its actions to ActionHelper.dispatchEvent (what
 * ClickTask does), which builds and executes one ActionDispatcher per action.
 * The start stops on a hidden string (CcmdActivity.onCreate -> DataLoader.initialize reads the API
 * action files through the hidden-name asset reader), so the activity is the attached, not yet
 * created CcmdActivity, and the tests begin behind that stop with the program's own steps after
 * it (ExpressionEvaluator.initialize, DataManager.init, SessionState.setActivity,
 * DataLoader.initialize up to the read). Popups need the created activity: that test starts the
 * program as StartHost does. API answers go on behind ApiClient.sendRequest's hidden-marker stop
 * (MemberRequestsTest.RecordingApiClient), and JSON bodies behind their hidden charset
 * (MemberRequestsTest.JsonBodyApiRequest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = {"app.auth", "com.google.firebase.analytics"},
        shadows = {MemberRequestsTest.RecordingApiClient.class, MemberRequestsTest.JsonBodyApiRequest.class, ActionDispatcherTest.RecordingAnalytics.class})
public class ActionDispatcherTest {
    // Attached but not created; setUp-based tests dispatch with it as the context, while
    // boot-based tests use the activity that boot returns.
    private CcmdActivity activity;
    // Element tree of the first child of projectContent in pages.json, built once per test.
    private UiElement page;
    // Set only by boot or the API test; it stays null otherwise, which stopServer checks.
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(CcmdActivity.class).get();
        ExpressionEvaluator.initialize();
        SessionState.getInstance().setActivity(activity);
        StartHost.initDataManager();
        StartHost.initDataLoader();
        // Empties the result slot of each command these tests read, so a "success" left in
        // StateCache by an earlier test cannot satisfy an assertion.
        for (String command : new String[] {"GOTO", "SET", "SHOW", "OPENURL", "CLOSECUSTOMPOPUP", "SYNC"}) {
            StateCache.Companion.getInstance().put(command, "");
        }
        // The API test polls until this container is non-null, so it must start cleared to prove
        // that a fresh answer arrived.
        DataManager.getInstance().put("CUSTOM_Categories", null, "no");
        JsonData content = new JsonData(new String(Files.readAllBytes(PAGES), StandardCharsets.UTF_8));
        page = UiElement.createElement(content.getObject("projectContent").getDataList("children").get(0), null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The program started on the dispatcher's pages (StartHost.boot) with the stand-in server. */
    private CcmdActivity boot() throws Exception {
        // The server answers from the same pages file, and the activity StartHost.boot returns is
        // the created one, with its binding views.
        server = StubServer.start(PAGES);
        return StartHost.boot(server).activity;
    }

    private void click(String elementName) {
        UiElement button = page.findElement(elementName, null);
        // Fails with the element's name rather than a NullPointerException when pages.json lacks
        // it.
        assertNotNull(elementName, button);
        ActionHelper.dispatchEvent(button, "CLICK", activity, null);
        // Runs whatever the actions posted to the main thread before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gotoToThePageAlreadyShownSucceedsWithoutNavigating() {
        JsonData session = new JsonData("{\"currentPage\":{\"value\":\"Second\"}}");
        // With Second recorded as the current page, GotoButton's target is already showing, so
        // GOTO reports success without navigating.
        DataManager.getInstance().put("Internal_SessionData", session, "no");

        click("GotoButton");

        assertEquals("success", StateCache.Companion.getInstance().get("GOTO"));
    }

    @Test
    public void setChangesTheTargetElementOnThePage() {
        click("SetButton");

        assertEquals("success", StateCache.Companion.getInstance().get("SET"));
        // SET writes into the element's definition, so the change is visible there without any
        // rendered view.
        assertEquals("Changed", page.findElement("Greeting", null).getDefinition().getStringOrEmpty("text"));
    }

    @Test
    public void setOffTheMainThreadReportsSuccessOnceTheElementChanged() throws Exception {
        // Dispatches from a worker thread; join waits for it, then idling the main looper runs the
        // part posted back to the main thread, and only after that is SET's result read.
        Thread worker = new Thread(() -> ActionHelper.dispatchEvent(page.findElement("SetButton", null), "CLICK", activity, null));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("success", StateCache.Companion.getInstance().get("SET"));
    }

    @Test
    public void anAnswerLeavesAWaitingActionWaiting() {
        ActionDispatcher waiting = new ActionDispatcher(page, new JsonData("{\"cmd\":\"MATCHPAYMENTCARDSRANGE\"}"), activity, null);
        // A separate String object equal to "waiting", so the state must be recognised by its
        // value and not by identity with the literal.
        waiting.setStatus(new String("waiting")); // as a module's callback hands it over
        JsonData answered = new JsonData();
        // The answer carries this dispatcher's actionId so that updateActionStatus finds it.
        answered.putInt("actionId", waiting.getActionId());

        ActionHelper.updateActionStatus(answered, "success");

        // A "success" answer must not overwrite a state that is still waiting.
        assertEquals("waiting", waiting.getState());
    }

    @Test
    public void showMakesACollapsedElementVisible() {
        click("ShowButton");

        assertEquals("success", StateCache.Companion.getInstance().get("SHOW"));
        assertTrue(page.findElement("ClosedNote", null).isVisible());
    }

    @Test
    public void childActionTakesEachOfTheParentsParameterMapsUnderItsOwnName() {
        // The parent's postParams, queryParams and pathParams each land in the child under the
        // same key.
        JsonData child = ActionDataMerger.Companion.mergeParentData(new JsonData(), new JsonData("{\"actionsData\":"
                + "{\"postParams\":{\"p\":\"1\"},\"queryParams\":{\"q\":\"2\"},\"pathParams\":{\"id\":\"3\"}}}"));

        assertEquals("1", child.getObject("postParams").getStringOrEmpty("p"));
        assertEquals("2", child.getObject("queryParams").getStringOrEmpty("q"));
        assertEquals("3", child.getObject("pathParams").getStringOrEmpty("id"));
    }

    @Test
    public void dataCommandsFilterSortGroupAndSetTheirTargets() throws Exception {
        DataManager.getInstance().put("Stations", new JsonData("{\"list\":["
                + "{\"name\":\"Pier\",\"status\":\"closed\"},{\"name\":\"Harbour\",\"status\":\"open\"},"
                + "{\"name\":\"Anchor\",\"status\":\"open\"}]}"), "no");

        // The button's actions write open, sorted, chosen and byStatus into the same Stations
        // container; open keeps the source order, Harbour before Anchor, while sorted orders by
        // name.
        click("DataButton");

        JsonData stations = DataManager.getInstance().getData("Stations");
        List<String> open = new ArrayList<>();
        for (JsonData s : stations.getDataList("open")) open.add(s.getStringOrEmpty("name"));
        List<String> sorted = new ArrayList<>();
        for (JsonData s : stations.getDataList("sorted")) sorted.add(s.getStringOrEmpty("name"));
        assertEquals(List.of("Harbour", "Anchor"), open);
        assertEquals(List.of("Anchor", "Harbour", "Pier"), sorted);
        assertEquals("Harbour", stations.getStringOrEmpty("chosen"));
        JsonData byStatus = stations.getObject("byStatus");
        assertEquals(2, byStatus.getDataList("open").size());
        assertEquals("Pier", byStatus.getDataList("closed").get(0).getStringOrEmpty("name"));

        // A second key orders the stations where the first is empty in all.
        new ActionDispatcher(page, new JsonData("{\"cmd\":\"SORTBY\",\"source\":\"Stations.list\",\"keys\":\"area,name\",\"target\":\"Stations.byArea\"}"), activity, null).execute(null);
        assertEquals("Anchor", DataManager.getInstance().getValue("Stations.byArea[0].name"));
        // A command in lower case runs on a device in Turkish too.
        Locale before = Locale.getDefault();
        // Upper-casing "filter" by the Turkish locale gives a dotted capital İ, so the command
        // only runs if its name is matched independently of the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            new ActionDispatcher(page, new JsonData("{\"cmd\":\"filter\",\"source\":\"Stations.list\",\"conditions\":\"Local.status == 'closed'\",\"target\":\"Stations.closed\"}"), activity, null).execute(null);
        } finally {
            // Restored in finally so that a failure cannot leave the Turkish locale to later
            // tests.
            Locale.setDefault(before);
        }
        assertEquals("Pier", DataManager.getInstance().getValue("Stations.closed[0].name"));
    }

    @Test
    public void openUrlStartsTheBrowserOnTheExpandedAddress() throws Exception {
        click("UrlButton");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The button's address template has been expanded before the VIEW intent is built.
        assertEquals(Uri.parse("http://example.com/help"), started.getData());
        assertEquals("success", StateCache.Companion.getInstance().get("OPENURL"));
    }

    @Test
    public void deepLinkWithoutATargetFails() {
        // An empty target makes the command fail rather than start anything.
        new ActionDispatcher(page, new JsonData("{\"cmd\":\"OPENDEEPLINK\",\"target\":\"\"}"), activity, null).execute(null);

        assertEquals("failed", StateCache.Companion.getInstance().get("OPENDEEPLINK"));
    }

    @Test
    public void popupsOpenOverThePageAndClose() throws Exception {
        CcmdActivity shown = boot();
        // Pages show in secondaryContainer and custom popups in primaryContainer, which is why the
        // two are searched separately.
        tap(shown.binding.secondaryContainer.findViewWithTag("NoticeButton"));

        assertEquals(View.VISIBLE, shown.binding.primaryContainer.getVisibility());
        assertTrue(CcmdActivityStartTest.texts(shown.binding.primaryContainer, new ArrayList<>()).contains("Stations close at ten"));
        assertEquals("success", StateCache.Companion.getInstance().get("SET")); // the SYNC's next action

        tap(shown.binding.primaryContainer.findViewWithTag("CloseButton"));

        assertEquals("success", StateCache.Companion.getInstance().get("CLOSECUSTOMPOPUP"));
        assertEquals(View.GONE, shown.binding.primaryContainer.getVisibility());
        // Closing also removes the popup's "Notice" fragment, not just the container's visibility.
        assertNull(shown.getSupportFragmentManager().findFragmentByTag("Notice"));

        tap(shown.binding.secondaryContainer.findViewWithTag("AlertButton"));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Pier is closed", shadowOf(alert).getMessage().toString());
        // The positive button dismisses the alert once the main looper has run.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!alert.isShowing());
    }

    @Test
    public void animateZoomsTheImageAndTheSyncGoesOnOrFailsWithoutTarget() throws Exception {
        CcmdActivity shown = boot();
        tap(shown.binding.secondaryContainer.findViewWithTag("ZoomButton"));

        // A non-null animation on Logo shows that the zoom was set on its view; the toast and the
        // SYNC's success show that the actions after it went on.
        assertNotNull(shown.binding.secondaryContainer.findViewWithTag("Logo").getAnimation());
        assertEquals("after zoom", ShadowToast.getTextOfLatestToast());
        assertEquals("success", StateCache.Companion.getInstance().get("SYNC"));

        // No element is named Nowhere, so ANIMATE reports failed.
        new ActionDispatcher(page, new JsonData("{\"cmd\":\"ANIMATE\",\"target\":\"Nowhere\",\"targetEffect\":\"ZoomIn\"}"), shown, null).execute(null);
        assertEquals("failed", StateCache.Companion.getInstance().get("ANIMATE"));
    }

    @Test
    public void firstVisitsOfATaggedPageAndPopupEachSendOneScreenView() throws Exception {
        // The recorded list is static and shared by all tests, so it must be emptied before this
        // boot.
        RecordingAnalytics.events.clear();
        CcmdActivity shown = boot();
        tap(shown.binding.secondaryContainer.findViewWithTag("NoticeButton"));

        // Exactly one of each: a repeated or doubled screen view would raise the count.
        assertEquals(1, Collections.frequency(RecordingAnalytics.events, "screen_view start_page"));
        assertEquals(1, Collections.frequency(RecordingAnalytics.events, "custom_popup_view notice_popup"));
    }

    @Test
    public void aPageShownAgainByTheBackKeyOrGotoKeepsItsElements() throws Exception {
        CcmdActivity shown = boot();
        // Runs the start page's own resume steps after boot.
        StartHost.pageResumed(shown);
        navigate(shown, () -> tap(shown.binding.secondaryContainer.findViewWithTag("GotoButton")));
        assertEquals("Second", shown.getCurrentPage());

        navigate(shown, shown::onBackPressed);
        // After the back key, Start's "Station news" text is present again.
        assertTrue(CcmdActivityStartTest.texts(shown.binding.secondaryContainer, new ArrayList<>()).contains("Station news"));

        navigate(shown, () -> tap(shown.binding.secondaryContainer.findViewWithTag("GotoButton")));
        // The second trip to Second and back home through HomeButton must also leave Start's
        // elements in place.
        navigate(shown, () -> tap(shown.binding.secondaryContainer.findViewWithTag("HomeButton")));

        assertEquals("Start", shown.getCurrentPage());
        assertTrue(CcmdActivityStartTest.texts(shown.binding.secondaryContainer, new ArrayList<>()).contains("Station news"));
    }

    @Test
    public void afterLogoutAMembersPageNoLongerOpens() throws Exception {
        CcmdActivity shown = boot();
        StartHost.pageResumed(shown);
        // the login reply (the login request stops on ApiClient's hidden auth headers)
        CredentialsHolder.getInstance().saveToken("{\"memberAccessToken\":\"t1\",\"memberRefreshToken\":\"r1\",\"userId\":\"42\"}");
        navigate(shown, () -> tap(shown.binding.secondaryContainer.findViewWithTag("MembersButton")));
        assertEquals("Members", shown.getCurrentPage());

        navigate(shown, () -> tap(shown.binding.secondaryContainer.findViewWithTag("LogoutButton")));
        navigate(shown, () -> tap(shown.binding.secondaryContainer.findViewWithTag("MembersButton")));

        // Once signed out, tapping MembersButton leaves Start as the current page.
        assertEquals("Start", shown.getCurrentPage());
    }

    /**
     * Firebase Analytics as it gets the app's events: each one's name and screen name (the real
     * measurement SDK, with no Firebase app id here, drops them before any listener sees them).
     */
    @Implements(FirebaseAnalytics.class)
    public static class RecordingAnalytics {
        /**
         * Static so that the test can read events logged by any FirebaseAnalytics instance; a test
         * clears it itself before use.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        public void logEvent(String name, Bundle params) {
            // Records the event name and the screen name, or "null" when the event has no
            // parameters.
            events.add(name + " " + (params == null ? null : params.getString(FirebaseAnalytics.Param.SCREEN_NAME)));
        }
    }

    /**
     * A step that opens another page, whose PageFragment.onResume stops on its hidden check; then
     * the page's own steps behind that stop.
     */
    private static void navigate(CcmdActivity activity, Runnable step) {
        try {
            step.run();
        } catch (NegativeArraySizeException pageStop) {
            // PageFragment.onResume's hidden environment check
        }
        // Runs whether or not the step threw, so the new page's steps always complete before the
        // caller checks it.
        StartHost.pageResumed(activity);
    }

    @Test
    public void apiCommandGoesToTheServerAndTheAnswerLandsInItsContainer() throws Exception {
        server = StubServer.start();
        // The answer's first category id comes from this offer's categoryId, FUEL.
        server.addOffer(new JSONObject().put("id", "o1").put("categoryId", "FUEL"));
        // Points the action's target at the server's categories path through the Server container.
        DataManager.getInstance().put("Server", new JsonData(new JSONObject().put("categoriesUrl", server.url(StubServer.API + "categories"))), "no");

        // LOCATIONCLICK: a GET without auth type to the action's own target
        click("ApiButton");
        // The request and its answer arrive asynchronously: for up to ten seconds, the loop idles
        // the main looper and sleeps 5 ms until the container is filled; a timeout surfaces in the
        // assertions below.
        for (long end = System.currentTimeMillis() + 10000; DataManager.getInstance().getData("CUSTOM_Categories") == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        assertTrue(server.received.get(0).startsWith("GET /api/categories\n"));
        JsonData categories = DataManager.getInstance().getData("CUSTOM_Categories");
        assertEquals("FUEL", categories.getDataList("categories").get(0).getStringOrEmpty("id"));
    }

    /**
     * A password sign-in on a device with a secure lock screen and an enrolled finger: once the
     * login's answer is in, the app asks whether to sign in by fingerprint from then on; Yes and
     * the right finger turn it on, and the sign-in's SYNC goes on to its page. From there a
     * fingerprint sign-in sends the stored login again.
     */
    @Test
    public void passwordSignInOffersFingerprintSignInThatThenSignsInAgain() throws Exception {
        try {
            CcmdActivity shown = boot();
            StartHost.pageResumed(shown);
            StartHost.initMemberApi(server);
            // a member signed up before, signed out
            MemberRequestsTest.signUp("ann@example.com");
            // Empties the secure credentials container and reloads the holder, so the member
            // starts signed out with no stored session.
            DataManager.getInstance().put("Internal_CredentialsData", null, "secure");
            CredentialsHolder.getInstance().load();
            // a device with a secure lock screen and an enrolled finger
            shadowOf(shown.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
            ShadowFingerprintManager finger = Shadow.extract(shown.getSystemService(FingerprintManager.class));
            finger.setDefaultFingerprints(1);
            shadowOf(shown.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);

            ((EditText) shown.binding.secondaryContainer.findViewWithTag("EmailAddressInput")).setText("ann@example.com");
            ((EditText) shown.binding.secondaryContainer.findViewWithTag("PasswordInput")).setText("pw1");
            untilLoadFinished(shown, () -> tap(shown.binding.secondaryContainer.findViewWithTag("SignInButton")));

            AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Fingerprint Login", shadowOf(question).getTitle().toString());
            // Yes starts fingerprint enrolment, which the successful authentication below
            // completes.
            question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            finger.authenticationSucceeds();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(DataManager.getInstance().getData("SystemData").getBoolean("biometricAuthenticationEnabled"));
            StartHost.pageResumed(shown);
            assertEquals("Members", shown.getCurrentPage());
            // Kept so that a different token after the fingerprint sign-in proves a fresh login
            // answer.
            String session = DataManager.getInstance().getValue("UserData.memberAccessToken");

            untilLoadFinished(shown, () -> {
                tap(shown.binding.secondaryContainer.findViewWithTag("FingerprintButton"));
                finger.authenticationSucceeds();
            });

            // The last request must be the stored email and password posted to the login path
            // again.
            assertTrue(server.received.get(server.received.size() - 1).startsWith("POST /api/login\n{\"userId\":\"ann@example.com\",\"password\":\"pw1\""));
            assertNotEquals(session, DataManager.getInstance().getValue("UserData.memberAccessToken"));
        } finally {
            // The finally block runs even on failure, ending the member API and clearing the
            // session and the stored login for later tests.
            StartHost.endMemberApi();
            // the session and the stored login, cleared as logoutAndNavigate clears them
            DataManager.getInstance().put("Internal_CredentialsData", null, "secure");
            CredentialsHolder.getInstance().load();
            LoginHelper.clearLoginData();
        }
    }

    /**
     * An offer whose card-link requirement is unmet: ACTIVATEOFFER opens the requirement's popup
     * (AppFrictionSettings); UPDATEOFFERREQUIREMENTSTATUS there closes it and opts the member in.
     */
    @Test
    public void offerWithAnUnmetRequirementIsOptedInFromItsRequirementPopup() throws Exception {
        try {
            CcmdActivity shown = boot();
            StartHost.pageResumed(shown);
            StartHost.initMemberApi(server);
            // The account id returned here forms part of the opt-in path checked below.
            String account = MemberRequestsTest.signUp("ann@example.com");
            // CCLinked set to NO is the card-link requirement that is not yet met.
            server.addOffer(new JSONObject("{\"id\":\"o1\",\"retailerId\":\"r1\",\"rewardType\":\"POINTS\",\"rewardAmount\":\"50\",\"unitType\":\"pts\",\"requirements\":{\"CCLinked\":\"NO\"}}"));
            untilLoadFinished(shown, () -> tap(shown.binding.secondaryContainer.findViewWithTag("OffersButton")));
            // Marks offer 0 as the selected one that ActivateButton acts on.
            VariableStore.getInstance().parseAndStore("OffersData.offers[selected]:0");

            tap(shown.binding.secondaryContainer.findViewWithTag("ActivateButton"));
            assertEquals(View.VISIBLE, shown.binding.primaryContainer.getVisibility());
            assertTrue(CcmdActivityStartTest.texts(shown.binding.primaryContainer, new ArrayList<>()).contains("Link a card to get this offer"));

            // the requirement's answer, then the popup's close and the offer's activation again
            StartHost.await("OFFEROPTINSUCCESS", () -> tap(shown.binding.primaryContainer.findViewWithTag("CardLinkedButton")));

            assertEquals(View.GONE, shown.binding.primaryContainer.getVisibility());
            assertTrue(server.received.get(server.received.size() - 1).startsWith("POST /api/members/" + account + "/offerids/o1"));
            assertEquals("optIn", DataManager.getInstance().getValue("OffersData.offers[0].frictionOfferStatus"));
        } finally {
            StartHost.endMemberApi();
            DataManager.getInstance().put("Internal_CredentialsData", null, "secure");
            CredentialsHolder.getInstance().load();
        }
    }

    /** The step, then the main looper until a load's DATA_LOAD_FINISHED arrives (past page stops). */
    private static void untilLoadFinished(CcmdActivity activity, Runnable step) throws InterruptedException {
        AtomicBoolean finished = new AtomicBoolean();
        // Registered before the step runs, so a broadcast sent during the step is not missed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                finished.set(true);
            }
        }, new IntentFilter("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED"));
        step.run();
        // Up to ten seconds of idling the main looper, sleeping 5 ms between rounds, until the
        // receiver has fired.
        for (long end = System.currentTimeMillis() + 10000; !finished.get() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (NegativeArraySizeException pageStop) {
                // PageFragment.onResume's hidden environment check
            }
        }
        // Fails when the ten seconds passed without the broadcast.
        assertTrue(finished.get());
    }

    /** A tap as the element's touch listener gets it from the screen. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A DOWN at (1, 1), then an UP 10 ms later, make a complete tap for the view's touch
        // listener.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Relative to the working directory, so tests must run from the module's root.
    private static final Path PAGES = Paths.get("src", "test", "resources", "dispatcher", "pages.json");
}
