package app.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.auth.ApiClient;
import app.auth.ApiRequest;
import app.credentials.CredentialsHolder;
import app.data.ApiError;
import app.data.ConfigManager;
import app.data.DataLoader;
import app.data.DataManager;
import app.data.JsonData;
import app.token.HttpRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;
import com.pdi.common.event.EventManager;
import com.quaridor.ccmd.data.content.StartHost;
import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;

/**
 * Member-API requests as MemberRequests builds them, sent through ApiClient, Volley and OkHttp to
 * the stand-in server. The shadow below records each request ApiClient.sendRequest gets, then runs
 * the real method and goes on behind its hidden-marker stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {MemberRequestsTest.RecordingApiClient.class, MemberRequestsTest.EncodingApiRequest.class},
        instrumentedPackages = "app.auth")
public class MemberRequestsTest {
    private StubServer server;

    @Implements(ApiClient.class)
    public static class RecordingApiClient {
        static final List<HttpRequest> requests = new ArrayList<>();
        /** Set by a test that goes on behind the auth-header and body-charset stops as well. */
        static boolean pastAuthHeaders;
        @RealObject ApiClient real;

        @Implementation
        public String sendRequest(HttpRequest request) {
            requests.add(request);
            try {
                String answer = reflector(ApiClientReflector.class, real).sendRequest(request);
                if (answer == null && pastAuthHeaders && request.getAuthType() != null) {
                    // prepareRequest picks the auth headers by hidden names and sends nothing;
                    // behind that point: ApiClient's own send, without those headers.
                    return real.executeRequest(request);
                }
                return answer;
            } catch (NullPointerException hiddenMarkers) {
                // The answer is back in sendRequest, which then looks for hidden invalid-token
                // markers: contains("") always matches, and that branch stops on a hidden data
                // key. Behind that point: ApiClient's own path without the marker check.
                return real.executeRequest(request);
            }
        }
    }

    @ForType(ApiClient.class)
    public interface ApiClientReflector {
        @Direct
        String sendRequest(HttpRequest request);
    }

    @Implements(ApiRequest.class)
    public static class EncodingApiRequest {
        @RealObject ApiRequest real;

        @Implementation
        public byte[] getBody() {
            byte[] body = reflector(ApiRequestReflector.class, real).getBody();
            Object raw = ((HttpRequest) ReflectionHelpers.getField(real, "config")).getRawBody();
            // getBody encodes a JSON body with a hidden charset name and gives none; behind that
            // point: the body in UTF-8.
            return body != null || raw == null || !RecordingApiClient.pastAuthHeaders ? body : raw.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    @ForType(ApiRequest.class)
    public interface ApiRequestReflector {
        @Direct
        byte[] getBody();
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The configuration file is read through hidden names; behind that point a "Staging"
        // configuration, chosen the way ConfigManager's debug selection stores it, points the API
        // at the stand-in server.
        Map configs = new LinkedHashMap();
        configs.put("Staging", new JsonData(new JSONObject().put("apiBaseUrl", server.url(StubServer.API))));
        ConfigManager.setAppContext(app);
        ConfigManager.setApplicationConfigs(configs);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ConfigManager.getSelectedConfigIdKey(), "Staging").commit();
        StartHost.initDataManager();
        DataManager.getInstance().put("UserData", null, "no");
        ApiClient.getInstance().initialize(app);
        MemberRequests.getInstance().initialize(app);
        RecordingApiClient.requests.clear();
        RecordingApiClient.pastAuthHeaders = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs a blocking request off the main thread while Volley delivers on the main looper. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    private ApiError run(String action) throws Exception {
        return offMain(() -> MemberRequests.getInstance().executeAction(new JsonData(action), null));
    }

    private HttpRequest onlyRequest() {
        assertEquals(1, RecordingApiClient.requests.size());
        return RecordingApiClient.requests.get(0);
    }

    @Test
    public void unauthenticatedRequestGoesThroughVolleyAndOkHttpToTheServerAndBack() throws Exception {
        server.addOffer(new JSONObject().put("id", "o1").put("categoryId", "FUEL"));
        server.addOffer(new JSONObject().put("id", "o2").put("categoryId", "DINE"));
        ApiError answer = run("{\"actionName\":\"GETFUELOFFERS\",\"requestMethod\":\"GET\",\"url\":\""
                + server.url(StubServer.API + "offers") + "\",\"queryParams\":{\"categoryIds\":\"FUEL\"}}");
        assertNull(RecordingApiClient.requests.get(0).getAuthType());
        assertTrue(server.received.get(0).startsWith("GET /api/offers?categoryIds=FUEL\n"));
        assertEquals("SUCCESS", answer.getStringOrEmpty("responseCode"));
        List found = answer.getDataList("offers");
        assertEquals(1, found.size());
        assertEquals("o1", ((JsonData) found.get(0)).getStringOrEmpty("id"));
    }

    @Test
    public void loginIsBuiltButStopsAtApiClientsHiddenAuthHeaders() throws Exception {
        ApiError result = run("{\"actionName\":\"SUBMITLOGIN\",\"formData\":{\"EmailAddressInput\":\"ann@example.com\",\"PasswordInput\":\"pw\",\"Other\":\"x\"}}");
        HttpRequest login = onlyRequest();
        assertEquals(HttpRequest.HttpMethod.POST, login.getMethod());
        assertEquals(server.url(StubServer.API + "login"), login.getUrl());
        assertEquals("apiAuthType", login.getAuthType());
        assertEquals("{\"userId\":\"ann@example.com\",\"password\":\"pw\"}", login.getBody().toString());
        // ApiClient picks the auth headers by hidden names, so a typed request is not sent
        assertTrue(server.received.isEmpty());
        assertTrue(!result.isSuccess());
        assertNull(CredentialsHolder.getInstance().getSessionId());
    }

    @Test
    public void profileUpdateSendsPrimaryAndShippingAddress() throws Exception {
        DataManager.getInstance().put("UserData", new JsonData("{\"accountNumber\":\"1000\"}"), "no");
        run("{\"actionName\":\"SUBMITPROFILEUPDATE\",\"formData\":{\"FirstNameInput\":\"Ann\",\"ZipcodeInput\":\"12345\","
                + "\"CityInput\":\"Springfield\",\"ShippingZipcodeInput\":\"54321\",\"ShippingCityInput\":\"Shelbyville\"}}");
        HttpRequest update = onlyRequest();
        assertEquals(HttpRequest.HttpMethod.PUT, update.getMethod());
        assertEquals(server.url(StubServer.API + "members/1000"), update.getUrl());
        assertEquals("memberAuthType", update.getAuthType());
        JsonData body = update.getBody();
        assertEquals("Ann", body.getStringOrEmpty("firstName"));
        List addresses = body.getDataList("address");
        assertEquals(2, addresses.size());
        assertEquals("P", ((JsonData) addresses.get(0)).getStringOrEmpty("type"));
        assertEquals("12345", ((JsonData) addresses.get(0)).getStringOrEmpty("zipCode"));
        assertEquals("S", ((JsonData) addresses.get(1)).getStringOrEmpty("type"));
        assertEquals("Shelbyville", ((JsonData) addresses.get(1)).getStringOrEmpty("city"));
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void transactionHistoryAsksForOnePageOfTheMembersHistory() throws Exception {
        DataManager.getInstance().put("UserData", new JsonData("{\"accountNumber\":\"1000\"}"), "no");
        run("{\"actionName\":\"GETTRANSACTIONSHISTORY\",\"PageNumber\":\"2\",\"PageSize\":\"10\"}");
        HttpRequest history = onlyRequest();
        assertEquals(HttpRequest.HttpMethod.GET, history.getMethod());
        assertEquals(server.url(StubServer.API + "members/1000/txnhistory"), history.getUrl());
        assertEquals("2", history.getQueryParams().get("pageNumber"));
        assertEquals("10", history.getQueryParams().get("pageSize"));
        assertEquals("combinedAuthType", history.getAuthType());
        assertTrue(server.received.isEmpty());
    }

    /**
     * Sign-up as the dispatcher runs it, then the refresh it queues. Behind the stops on the way:
     * DataLoader.initialize reads the API action files through the hidden-name asset reader
     * (ApiActions.json is put in its table here), and requests go on behind the auth-header and
     * body-charset stops.
     */
    @Test
    public void signUpKeepsTheAccountNumberThatTheQueuedRefreshAsksWith() throws Exception {
        StartHost.initDataLoader();
        Map<String, JsonData> actions = ReflectionHelpers.getStaticField(DataLoader.class, "apiActions");
        JsonData file = new JsonData(new String(Files.readAllBytes(Paths.get("src", "main", "assets", "ApiActions.json")), StandardCharsets.UTF_8));
        for (Iterator<?> keys = file.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            actions.put(key, file.getObject(key));
        }
        RecordingApiClient.pastAuthHeaders = true;
        // The queued refresh runs preferences, cards, then the profile, each once the one before
        // succeeded; it ends at the first failure or with the profile.
        String[] ends = {"GETUSERPREFERENCESFAILURE", "GETLOYALTYCARDSFAILURE", "GETMEMBERPROFILEFAILURE", "GETMEMBERPROFILESUCCESS"};
        boolean[] refreshed = new boolean[1];
        for (String end : ends) {
            EventManager.addEventTask(end, () -> refreshed[0] = true);
        }
        try {
            CcmdActivity activity = Robolectric.buildActivity(CcmdActivity.class).get();
            new ActionDispatcher(null, new JsonData("{\"cmd\":\"SUBMITSIGNUP\"}"), activity, null).execute(null);
            for (long end = System.currentTimeMillis() + 10000; !refreshed[0] && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }

            assertEquals("1000", DataManager.getInstance().getValue("UserData.accountNumber"));
            assertTrue(refreshed[0] && RecordingApiClient.requests.size() > 1);
            for (HttpRequest refresh : RecordingApiClient.requests.subList(1, RecordingApiClient.requests.size())) {
                assertTrue(refresh.getUrl(), refresh.getUrl().startsWith(server.url(StubServer.API + "members/1000")));
            }
        } finally {
            for (String end : ends) {
                EventManager.clearEvent(end);
            }
            actions.clear();
            ReflectionHelpers.setStaticField(DataLoader.class, "appContext", null);
            // the member session that the sign-up answer left in the credentials
            for (String field : new String[] {"sessionId", "refreshToken", "userId"}) {
                ReflectionHelpers.setField(CredentialsHolder.getInstance(), field, null);
            }
        }
    }

    @Test
    public void memberRequestsWithoutUserDataSendNothing() throws Exception {
        assertNull(run("{\"actionName\":\"GETTRANSACTIONSHISTORY\"}"));
        assertNull(run("{\"actionName\":\"SUBMITPROFILEUPDATE\",\"formData\":{\"FirstNameInput\":\"Ann\"}}"));
        assertTrue(RecordingApiClient.requests.isEmpty());
    }
}
