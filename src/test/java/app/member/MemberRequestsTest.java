package app.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import app.auth.ApiClient;
import app.credentials.CredentialsHolder;
import app.data.ApiError;
import app.data.ConfigManager;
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;
import com.quaridor.ccmd.data.content.StartHost;

/**
 * Member-API requests as MemberRequests builds them, sent through ApiClient, Volley and OkHttp to
 * the stand-in server. The shadow below records each request ApiClient.sendRequest gets, then runs
 * the real method and goes on behind its hidden-marker stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = MemberRequestsTest.RecordingApiClient.class,
        instrumentedPackages = "app.auth")
public class MemberRequestsTest {
    private StubServer server;

    @Implements(ApiClient.class)
    public static class RecordingApiClient {
        static final List<HttpRequest> requests = new ArrayList<>();
        /** Set by a test of a member request, which ApiClient does not send: the server's answer. */
        static String answer;
        @RealObject ApiClient real;

        @Implementation
        public String sendRequest(HttpRequest request) {
            requests.add(request);
            if (answer != null) {
                return answer;
            }
            try {
                return reflector(ApiClientReflector.class, real).sendRequest(request);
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
        RecordingApiClient.answer = null;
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

    @Test
    public void loadedCardsKeepTheZipLineCard() throws Exception {
        DataManager.getInstance().put("UserData", new JsonData("{\"accountNumber\":\"1000\"}"), "no");
        // the member-auth GET stops at ApiClient's hidden auth headers; behind it, the server's answer
        RecordingApiClient.answer = "{\"responseCode\":\"SUCCESS\",\"retailerCards\":[{\"cardNumber\":\"5001\"},"
                + "{\"cardNumber\":\"7001\",\"cardType\":\"ACH\",\"enrollmentStatus\":{\"Zipline\":\"ENROLLED\"}}]}";
        run("{\"actionName\":\"GETRETAILERCARDS\"}");
        assertEquals(server.url(StubServer.API + "members/1000/cards"), onlyRequest().getUrl());
        assertEquals("7001", DataManager.getInstance().getValue("ZipLineCardData.cardNumber"));
    }

    @Test
    public void memberRequestsWithoutUserDataSendNothing() throws Exception {
        assertNull(run("{\"actionName\":\"GETTRANSACTIONSHISTORY\"}"));
        assertNull(run("{\"actionName\":\"SUBMITPROFILEUPDATE\",\"formData\":{\"FirstNameInput\":\"Ann\"}}"));
        assertTrue(RecordingApiClient.requests.isEmpty());
    }
}
