/*
 * Runs member-API actions against a StubServer started for each test and checks both the requests
 * sent and what the answers leave in DataManager. Two Robolectric shadows wrap
 * ApiClient.sendRequest, recording every request, and ApiRequest.getBody. Actions run in two ways:
 * offMain calls MemberRequests.executeAction on a worker thread while pumping the main looper, and
 * dispatch runs a page's command through ActionDispatcher and waits for its SUCCESS event. signUp
 * creates a member and puts its account number in UserData, which member requests need, so most
 * tests begin with it; setUp clears UserData and the recorded requests.
 */
package app.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.auth.ApiClient;
import app.auth.ApiRequest;
import app.credentials.CredentialsHolder;
import app.data.ApiError;
import app.data.ConfigManager;
import app.data.DataManager;
import app.data.JsonData;
import app.data.VariableStore;
import app.format.DimensionValue;
import app.token.HttpRequest;
import app.ui.FontLoader;

import com.android.volley.AuthFailureError;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.ContainerView;
import com.quaridor.ccmd.ui.ScrollPageLayout;
import com.quaridor.ccmd.ui.UiElement;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;
import com.quaridor.ccmd.data.content.StartHost;

/**
 * Member-API requests as MemberRequests builds them, sent through ApiClient, Volley and OkHttp to
 * the stand-in server. The shadows below record each request ApiClient.sendRequest gets, run the
 * real method and go on behind its stops on hidden strings (the auth headers, the invalid-token
 * markers, the JSON body's charset). The member jobs start from a dispatcher as a page's action
 * does, and their answers land where ActionLoader keeps them for the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {MemberRequestsTest.RecordingApiClient.class,
        MemberRequestsTest.JsonBodyApiRequest.class}, instrumentedPackages = "app.auth")
public class MemberRequestsTest {
    // A fresh server per test, so accounts, offers and received requests start empty; the first
    // sign-up gets account 1000, as the URLs checked below show.
    private StubServer server;

    @Implements(ApiClient.class)
    public static class RecordingApiClient {
        /**
         * Static and so shared by every shadowed client; setUp clears it, so a test sees only its
         * own requests.
         */
        static final List<HttpRequest> requests = new ArrayList<>();
        /**
         * The ApiClient instance this shadow stands for.
         */
        @RealObject ApiClient real;

        @Implementation
        public String sendRequest(HttpRequest request) {
            // Recorded before anything is sent, so a request counts even if sending it fails.
            requests.add(request);
            try {
                // The @Direct reflector calls the real, unshadowed method; calling it on real
                // directly would come back into this shadow.
                String answer = reflector(ApiClientReflector.class, real).sendRequest(request);
                // ApiClient picks the auth headers by hidden names, so a request with an auth
                // type is not sent. Behind that point: ApiClient's own path without the headers.
                return answer == null && request.getAuthType() != null ? real.executeRequest(request) : answer;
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

    /**
     * ApiRequest.getBody encodes a JSON body with a hidden charset name and gives none; behind
     * that point, the body's text as UTF-8 bytes.
     */
    @Implements(ApiRequest.class)
    public static class JsonBodyApiRequest {
        @RealObject ApiRequest real;

        @Implementation
        public byte[] getBody() throws AuthFailureError {
            byte[] body = reflector(ApiRequestReflector.class, real).getBody();
            // The HttpRequest kept in the request's "config" field; its raw body is the JSON
            // object to send.
            Object json = ((HttpRequest) ReflectionHelpers.getField(real, "config")).getRawBody();
            // The real body is kept whenever there is one; UTF-8 bytes are given only when it is
            // null and a JSON body exists.
            return body == null && json != null ? json.toString().getBytes(StandardCharsets.UTF_8) : body;
        }
    }

    @ForType(ApiRequest.class)
    public interface ApiRequestReflector {
        @Direct
        byte[] getBody() throws AuthFailureError;
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Points the member API at this server for the test.
        StartHost.initMemberApi(server);
        // A null container removes UserData, so every test starts with no signed-up member.
        DataManager.getInstance().put("UserData", null, "no");
        RecordingApiClient.requests.clear();
    }

    @After
    public void tearDown() {
        server.stop();
        // Drops the location some tests set, so it does not carry into the next test.
        DataManager.getInstance().put("CurrentLocation", null, "no");
        StartHost.endMemberApi();
    }

    /** A member signed up through MemberRequests; UserData is given the answer's account number. */
    public static String signUp(String email) throws Exception {
        // executeAction blocks until its answer comes, so it runs through offMain; the returned
        // ApiError holds the answer's data.
        ApiError answer = offMain(() -> MemberRequests.getInstance().executeAction(new JsonData("{\"actionName\":\"SUBMITSIGNUP\","
                + "\"formData\":{\"EmailAddressInput\":\"" + email + "\",\"PasswordInputSignup\":\"pw1\"}}"), null));
        // Only the account number is kept, replacing any earlier UserData.
        DataManager.getInstance().put("UserData", new JsonData("{\"accountNumber\":\"" + answer.getStringOrEmpty("accountNumber") + "\"}"), "no");
        return answer.getStringOrEmpty("accountNumber");
    }

    /** The action from a page's element, run until its load's SUCCESS; what it left under key. */
    private static JsonData dispatch(UiElement page, String action, String key) throws Exception {
        // The wait ends on the command's name plus SUCCESS, e.g. VALIDATEEMAILSUCCESS.
        String cmd = new JsonData(action).getStringOrEmpty("cmd");
        // Null for activity and the last argument: the page element alone gives the dispatcher its
        // field values.
        StartHost.await(cmd + "SUCCESS", () -> new ActionDispatcher(page, new JsonData(action), null, null).execute(null));
        return DataManager.getInstance().getData(key);
    }

    /** A page of input fields (name, value, ...) shown in CcmdActivity as WidgetElementsTest does. */
    private static UiElement form(String... fields) {
        StringBuilder inputs = new StringBuilder();
        // Arguments come in name and value pairs, two at a time: form("A", "1", "B", "2") gives
        // [{InputText A 1},{InputText B 2}].
        for (int i = 0; i < fields.length; i += 2) {
            inputs.append(i > 0 ? "," : "[").append("{\"type\":\"InputText\",\"name\":\"").append(fields[i])
                    .append("\",\"value\":\"").append(fields[i + 1]).append("\"}");
        }
        inputs.append("]");
        return shown("{\"type\":\"ContainerVertical\",\"name\":\"form\",\"children\":" + inputs + "}");
    }

    /** A page from its definition, shown in CcmdActivity. */
    private static UiElement shown(String definition) {
        Application app = RuntimeEnvironment.getApplication();
        // Display metrics and fonts are set before the page is rendered.
        DimensionValue.setDisplayMetrics(app.getResources().getDisplayMetrics());
        FontLoader.loadFonts(app);
        // Built but not taken through its lifecycle; it serves as the Context the views are made
        // in.
        CcmdActivity activity = Robolectric.buildActivity(CcmdActivity.class).get();
        UiElement page = UiElement.createElement(new JsonData(definition), null);
        // The rendered view gets a parent, and isFirstTimePageLoad marks this as the page's first
        // load.
        new FrameLayout(activity).addView(page.render(activity, new JsonData("{\"isFirstTimePageLoad\":true}")));
        return page;
    }

    private static UiElement page(String name) {
        // Never rendered: the page only gives its name to commands that read no fields.
        return new ScrollPageLayout(new JsonData("{\"name\":\"" + name + "\"}"), null);
    }

    /** Runs a blocking request off the main thread while Volley delivers on the main looper. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // The test itself runs on the main looper's thread, so Volley's answers are delivered only
        // when it is idled; polling every 5 ms keeps the worker from waiting forever.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A failure in the call comes back from get as an ExecutionException.
        return task.get();
    }

    private ApiError run(String action) throws Exception {
        return offMain(() -> MemberRequests.getInstance().executeAction(new JsonData(action), null));
    }

    private HttpRequest onlyRequest() {
        // Fails unless exactly one request was recorded since setUp or the last clear.
        assertEquals(1, RecordingApiClient.requests.size());
        return RecordingApiClient.requests.get(0);
    }

    @Test
    public void unauthenticatedRequestGoesThroughVolleyAndOkHttpToTheServerAndBack() throws Exception {
        server.addOffer(new JSONObject().put("id", "o1").put("categoryId", "FUEL"));
        // Two offers in different categories, so the query has one to leave out.
        server.addOffer(new JSONObject().put("id", "o2").put("categoryId", "DINE"));
        ApiError answer = run("{\"actionName\":\"GETFUELOFFERS\",\"requestMethod\":\"GET\",\"url\":\""
                + server.url(StubServer.API + "offers") + "\",\"queryParams\":{\"categoryIds\":\"FUEL\"}}");
        assertNull(RecordingApiClient.requests.get(0).getAuthType());
        // Each received entry is the request line with its query, then a newline, then the body.
        assertTrue(server.received.get(0).startsWith("GET /api/offers?categoryIds=FUEL\n"));
        assertEquals("SUCCESS", answer.getStringOrEmpty("responseCode"));
        List found = answer.getDataList("offers");
        // The server applied the categoryIds filter: only o1, the FUEL offer.
        assertEquals(1, found.size());
        assertEquals("o1", ((JsonData) found.get(0)).getStringOrEmpty("id"));
    }

    @Test
    public void loginSendsTheFormsCredentialsAndAWrongOneIsRefused() throws Exception {
        // Taken before the login, to show below that a refused login leaves the session as it was.
        String session = CredentialsHolder.getInstance().getSessionId();
        ApiError result = run("{\"actionName\":\"SUBMITLOGIN\",\"formData\":{\"EmailAddressInput\":\"ann@example.com\",\"PasswordInput\":\"pw\",\"Other\":\"x\"}}");
        HttpRequest login = onlyRequest();
        assertEquals(HttpRequest.HttpMethod.POST, login.getMethod());
        assertEquals(server.url(StubServer.API + "login"), login.getUrl());
        assertEquals("apiAuthType", login.getAuthType());
        // EmailAddressInput becomes userId and PasswordInput password; the extra Other field is
        // not sent.
        assertEquals("{\"userId\":\"ann@example.com\",\"password\":\"pw\"}", login.getBody().toString());
        assertTrue(server.received.get(0).startsWith("POST /api/login\n{\"userId\":\"ann@example.com\""));
        // No member exists on this test's server, so the login is refused.
        assertTrue(!result.isSuccess());
        assertEquals(session, CredentialsHolder.getInstance().getSessionId());
    }

    @Test
    public void profileUpdateSendsPrimaryAndShippingAddress() throws Exception {
        DataManager.getInstance().put("UserData", new JsonData("{\"accountNumber\":\"1000\"}"), "no");
        // Fields without the Shipping prefix fill the primary address (type P), those with it the
        // shipping address (type S).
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
    }

    @Test
    public void transactionHistoryAsksForOnePageOfTheMembersHistory() throws Exception {
        DataManager.getInstance().put("UserData", new JsonData("{\"accountNumber\":\"1000\"}"), "no");
        // PageNumber and PageSize from the action are sent as the query parameters pageNumber and
        // pageSize.
        run("{\"actionName\":\"GETTRANSACTIONSHISTORY\",\"PageNumber\":\"2\",\"PageSize\":\"10\"}");
        HttpRequest history = onlyRequest();
        assertEquals(HttpRequest.HttpMethod.GET, history.getMethod());
        assertEquals(server.url(StubServer.API + "members/1000/txnhistory"), history.getUrl());
        assertEquals("2", history.getQueryParams().get("pageNumber"));
        assertEquals("10", history.getQueryParams().get("pageSize"));
        assertEquals("combinedAuthType", history.getAuthType());
    }

    /**
     * Sign-up as a page's action runs it: its answer lands in UserData, and the refresh that it
     * queues (preferences, cards and the profile) asks with that account number. The refresh's
     * loads may end in any order: while a CcmdActivity's load receiver is registered, each load's
     * end is reported twice (by ActionLoader and by the receiver), and each report moves the
     * queue on.
     */
    @Test
    public void signUpKeepsTheAccountNumberThatTheQueuedRefreshLoadsWith() throws Exception {
        UiElement page = form("EmailAddressInput", "ann@example.com", "PasswordInputSignup", "pw1");
        try {
            // Waits for all three refresh loads in whatever order they end; an activity is passed
            // so its load receiver takes part.
            StartHost.awaitAll(() -> new ActionDispatcher(page, new JsonData("{\"cmd\":\"SUBMITSIGNUP\"}"),
                    Robolectric.buildActivity(CcmdActivity.class).get(), null).execute(null),
                    "GETUSERPREFERENCESSUCCESS", "GETLOYALTYCARDSSUCCESS", "GETMEMBERPROFILESUCCESS");

            assertEquals("1000", DataManager.getInstance().getValue("UserData.accountNumber"));
            assertEquals("ann@example.com", DataManager.getInstance().getValue("UserData.userId"));
            assertEquals("SUCCESS", DataManager.getInstance().getValue("LoyaltyCardsData.responseCode"));
            assertEquals("SUCCESS", DataManager.getInstance().getValue("UserPreferencesData.responseCode"));
            // The first request is the sign-up; each one after it is part of the refresh and must
            // ask for account 1000.
            for (HttpRequest refresh : RecordingApiClient.requests.subList(1, RecordingApiClient.requests.size())) {
                assertTrue(refresh.getUrl(), refresh.getUrl().startsWith(server.url(StubServer.API + "members/1000")));
            }
        } finally {
            // the member session that the sign-up answer left in the credentials, cleared as
            // logoutAndNavigate clears it
            DataManager.getInstance().put("Internal_CredentialsData", null, "secure");
            CredentialsHolder.getInstance().load();
        }
    }

    @Test
    public void loadedCardsKeepTheZipLineCard() throws Exception {
        String account = signUp("ann@example.com");
        server.addCard(account, new JSONObject("{\"cardNumber\":\"5001\"}"));
        // Of the two cards only the ACH card enrolled in Zipline is expected in ZipLineCardData.
        server.addCard(account, new JSONObject("{\"cardNumber\":\"7001\",\"cardType\":\"ACH\",\"enrollmentStatus\":{\"Zipline\":\"ENROLLED\"}}"));
        // Forgets the sign-up request so onlyRequest counts just the cards load.
        RecordingApiClient.requests.clear();
        run("{\"actionName\":\"GETRETAILERCARDS\"}");
        assertEquals(server.url(StubServer.API + "members/" + account + "/cards"), onlyRequest().getUrl());
        assertEquals("7001", DataManager.getInstance().getValue("ZipLineCardData.cardNumber"));
    }

    @Test
    public void memberRequestsWithoutUserDataSendNothing() throws Exception {
        // Without UserData each member action returns null and nothing reaches ApiClient.
        assertNull(run("{\"actionName\":\"GETTRANSACTIONSHISTORY\"}"));
        assertNull(run("{\"actionName\":\"SUBMITPROFILEUPDATE\",\"formData\":{\"FirstNameInput\":\"Ann\"}}"));
        assertTrue(RecordingApiClient.requests.isEmpty());
    }

    @Test
    public void passwordChangeAfterTheSecurityCodeLetsTheMemberLogInWithIt() throws Exception {
        signUp("ann@example.com");
        // The security code is generated first; the change then runs from a form holding only the
        // new password.
        run("{\"actionName\":\"GENERATESECURITYCODEEMAIL\",\"formData\":{\"EmailAddressInput\":\"ann@example.com\"}}");

        JsonData changed = dispatch(form("NewPasswordInput", "pw2"), "{\"cmd\":\"SUBMITPASSWORDCHANGE\"}", "PasswordChangeData");

        assertEquals("SUCCESS", changed.getStringOrEmpty("responseCode"));
        // The new password is accepted for login.
        assertTrue(run("{\"actionName\":\"SUBMITLOGIN\",\"formData\":{\"EmailAddressInput\":\"ann@example.com\",\"PasswordInput\":\"pw2\"}}").isSuccess());
    }

    @Test
    public void emailValidationTellsASignedUpEmailFromANewOne() throws Exception {
        signUp("ann@example.com");

        // The sign-up e-mail is reported IN_USE and an unknown one AVAILABLE, both under
        // ValidateEmailData.status.
        assertEquals("IN_USE", dispatch(form("EmailInput", "ann@example.com"), "{\"cmd\":\"VALIDATEEMAIL\"}", "ValidateEmailData").getStringOrEmpty("status"));
        assertEquals("AVAILABLE", dispatch(form("EmailInput", "new@example.com"), "{\"cmd\":\"VALIDATEEMAIL\"}", "ValidateEmailData").getStringOrEmpty("status"));
    }

    @Test
    public void phoneValidationTellsAMembersPhoneFromANewOne() throws Exception {
        signUp("ann@example.com");
        // The phone number is given to the member through a profile update.
        run("{\"actionName\":\"SUBMITPROFILEUPDATE\",\"formData\":{\"PhoneInput\":\"6035551234\"}}");

        assertEquals("IN_USE", dispatch(form("PhoneInput", "6035551234"), "{\"cmd\":\"VALIDATEPHONE\"}", "ValidatePhoneData").getStringOrEmpty("status"));
        assertEquals("AVAILABLE", dispatch(form("PhoneInput", "6035550000"), "{\"cmd\":\"VALIDATEPHONE\"}", "ValidatePhoneData").getStringOrEmpty("status"));
    }

    /** An e-mail field that the page requires, left empty: the popup, and nothing is sent. */
    @Test
    public void emptyRequiredEmailShowsThePopupAndSendsNothing() throws Exception {
        UiElement page = form("EmailInput", "");
        // form cannot mark a field required, so the flag is set on the first child by reflection.
        ReflectionHelpers.setField(((ContainerView) page).getChildren().get(0), "required", true);
        // setup runs the activity's lifecycle so it can show the popup fragment, which shown's
        // bare get does not.
        CcmdActivity activity = Robolectric.buildActivity(CcmdActivity.class).setup().get();

        new ActionDispatcher(page, new JsonData("{\"cmd\":\"VALIDATEEMAIL\"}"), activity, null).execute(null);
        // Runs the posted work so the popup fragment is added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP").getArguments().getString("system_popup_json_view").contains("Required Field Missing."));
        assertTrue(RecordingApiClient.requests.isEmpty());
    }

    /**
     * The answer set at sign-up (the sign-up page's postParams) to a question of the pages file:
     * the profile gives the e-mail that the questions and the check go by.
     */
    @Test
    public void securityAnswerIsCheckedAgainstTheOneSetAtSignUp() throws Exception {
        String account = run("{\"actionName\":\"SUBMITSIGNUP\",\"formData\":{\"EmailAddressInput\":\"ann@example.com\",\"PasswordInputSignup\":\"pw1\"},"
                + "\"postParams\":{\"questionsAndAnswers\":[{\"questionId\":2,\"answer\":\"Rex\"}]}}").getStringOrEmpty("accountNumber");
        DataManager.getInstance().put("UserData", new JsonData("{\"accountNumber\":\"" + account + "\"}"), "no");
        // The profile answer is stored into UserData, which now carries the e-mail.
        assertEquals("ann@example.com", dispatch(page("Profile"), "{\"cmd\":\"GETMEMBERPROFILE\"}", "UserData").getStringOrEmpty("emailAddress"));
        JsonData questions = dispatch(page("Forgot"), "{\"cmd\":\"GETSECURITYQUESTIONS\"}", "SecurityQuestionsData");
        assertEquals(1, questions.getDataList("questions").size());
        // The one question listed is the one answered at sign-up, id 2.
        assertEquals("2", questions.getStringValue("questions[0].id"));

        assertEquals("SUCCESS", dispatch(form("SecurityAnswerInput", "Rex"), "{\"cmd\":\"VALIDATESECURITYANSWERS\"}", "SecurityAnswersData").getStringOrEmpty("responseCode"));
        // writeErrorToCache makes the failed check write its errors into SecurityAnswersData, so
        // the wait is on the FAILURE event.
        StartHost.await("VALIDATESECURITYANSWERSFAILURE", () -> new ActionDispatcher(form("SecurityAnswerInput", "Max"),
                new JsonData("{\"cmd\":\"VALIDATESECURITYANSWERS\",\"writeErrorToCache\":true}"), null, null).execute(null));
        assertEquals("INVALID_ANSWER", DataManager.getInstance().getValue("SecurityAnswersData.errors[0].errorCode"));
    }

    @Test
    public void preferenceSetIsWhatThePreferencesShow() throws Exception {
        signUp("ann@example.com");

        // Preference 7 is set to opted in, and the stored answer lists it as the first preference.
        JsonData set = dispatch(page("Settings"), "{\"cmd\":\"SETUSERPREFERENCES\",\"preferenceId\":\"7\",\"optInstatus\":true}", "UserPreferencesData");

        assertEquals("7", set.getStringValue("preferences[0].id"));
        assertEquals("true", set.getStringValue("preferences[0].optin"));
    }

    @Test
    public void loyaltyCardLinksThenUnlinks() throws Exception {
        signUp("ann@example.com");

        JsonData linked = dispatch(form("CardNumberInput", "6001"), "{\"cmd\":\"LINKRETAILERCARD\"}", "LinkRetailerCardData");
        assertEquals("SUCCESS", linked.getStringOrEmpty("responseCode"));
        assertEquals("linked", linked.getStringOrEmpty("linkResult"));

        // Unlinking reads the card number from postParams, so a bare page is enough.
        JsonData unlinked = dispatch(page("Cards"), "{\"cmd\":\"UNLINKRETAILERCARD\",\"postParams\":{\"cardNumber\":\"6001\"}}", "UnlinkRetailerCardData");
        assertEquals("SUCCESS", unlinked.getStringOrEmpty("responseCode"));
        assertEquals("unlinked", unlinked.getStringOrEmpty("linkResult"));
    }

    /** Whole-list answers replace the stored list: the attributes after each update, the loyalty cards after each link and unlink. */
    @Test
    public void attributesAndLoyaltyCardsAreTheServersList() throws Exception {
        signUp("ann@example.com");
        for (String value : new String[] {"GOLD", "SILVER"}) {
            // A second update replaces the first: one attribute each time, holding the latest
            // value.
            JsonData attributes = dispatch(page("Profile"), "{\"cmd\":\"UPDATEMEMBERATTRIBUTES\",\"postParams\":{\"value\":\"" + value + "\"}}", "MemberAttributesData");
            assertEquals(1, attributes.getDataList("attributes").size());
            assertEquals(value, attributes.getStringValue("attributes[0].value"));
        }
        // Each step is command, card number and the card count expected after it: link 6001 gives
        // 1, link 6002 gives 2, unlink 6001 gives 1.
        String[][] steps = {{"LINKRETAILERCARDFORFR", "6001", "1"}, {"LINKRETAILERCARDFORFR", "6002", "2"}, {"UNLINKRETAILERCARDFORFR", "6001", "1"}};
        for (String[] step : steps) {
            // The answer's container follows the command: Link… for links, Unlink… for unlinks.
            dispatch(form("CardNumberInput", step[1]), "{\"cmd\":\"" + step[0] + "\",\"postParams\":{\"cardNumber\":\"" + step[1] + "\"}}", step[0].startsWith("LINK") ? "LinkRetailerCardData" : "UnlinkRetailerCardData");
            JsonData cards = dispatch(page("Cards"), "{\"cmd\":\"GETLOYALTYCARDS\"}", "LoyaltyCardsData");
            assertEquals(Integer.parseInt(step[2]), cards.getDataList("retailerCards").size());
        }
        // The one card left after unlinking 6001 is 6002.
        assertEquals("6002", DataManager.getInstance().getValue("LoyaltyCardsData.retailerCards[0].cardNumber"));
    }

    /**
     * Payment cards linked as a link page does it: the transaction token (LINKPAYMENTCARD), then
     * the card's fields encrypted with it (SUBMITPAYMENTCARD); the cards list both, and unlinking
     * the selected one leaves the other.
     */
    @Test
    public void paymentCardsLinkUnderTheTransactionTokenAndUnlinkOneAtATime() throws Exception {
        signUp("ann@example.com");
        linkPaymentCard("5500000000000004", "12", "2030");
        linkPaymentCard("4111111111111111", "01", "2029");

        JsonData cards = dispatch(page("Cards"), "{\"cmd\":\"GETRETAILERCARDS\"}", "RetailerCardsData");
        assertEquals(2, cards.getDataList("paymentCards").size());
        // The card number is checked by its last four digits only.
        assertTrue(cards.getStringValue("paymentCards[0].cardNumber").endsWith("0004"));
        // Month and year as typed, joined as "12/2030".
        assertEquals("12/2030", cards.getStringValue("paymentCards[0].expirationMonth") + "/" + cards.getStringValue("paymentCards[0].expirationYear"));

        // the first card tapped in the list, as the list's pager stores it
        VariableStore.getInstance().parseAndStore("RetailerCardsData.paymentCards[selected]:0");
        // With index 0 selected, the first card, ending 0004, is unlinked.
        dispatch(page("Cards"), "{\"cmd\":\"UNLINKPAYMENTCARD\"}", "UnlinkPaymentCardData");
        List left = dispatch(page("Cards"), "{\"cmd\":\"GETRETAILERCARDS\"}", "RetailerCardsData").getDataList("paymentCards");
        assertEquals(1, left.size());
        // The card left is the second one, ending 1111.
        assertTrue(((JsonData) left.get(0)).getStringOrEmpty("cardNumber").endsWith("1111"));
    }

    /**
     * Single swipe: the selected card opted in alone (OPTCARDFORSINGLESWIPE), then the global
     * toggle opts in the other card, and, with all opted in, opts both out.
     */
    @Test
    public void singleSwipeOptsInTheSelectedCardThenAllThenNone() throws Exception {
        signUp("ann@example.com");
        linkPaymentCard("5500000000000004", "12", "2030");
        linkPaymentCard("5200000000001111", "07", "2029");
        // the card config first, that the cards are shaped against
        dispatch(page("Cards"), "{\"cmd\":\"GETPAYMENTCARDCONFIG\"}", "PaymentCardConfigData");
        dispatch(page("Cards"), "{\"cmd\":\"GETRETAILERCARDS\"}", "RetailerCardsData");
        // The first card is the one OPTCARDFORSINGLESWIPE acts on.
        VariableStore.getInstance().parseAndStore("RetailerCardsData.paymentCards[selected]:0");

        dispatch(page("Cards"), "{\"cmd\":\"OPTCARDFORSINGLESWIPE\"}", "SingleSwipeData");
        // The first PUT to the single-swipe endpoint of account 1000, taken from the received
        // requests.
        String put = server.received.stream().filter(r -> r.startsWith("PUT /api/members/1000/cards/singleswipe\n")).findFirst().get();
        // The body is everything after the first newline; the limit of 2 keeps it whole.
        JSONObject sent = new JSONObject(put.split("\n", 2)[1]).getJSONArray("cards").getJSONObject(0);
        // The card sent has retailerId mc and singleSwipe OptIn.
        assertEquals("mc/OptIn", sent.getString("retailerId") + "/" + sent.getJSONObject("enrollmentStatus").getString("singleSwipe"));
        JsonData cards = dispatch(page("Cards"), "{\"cmd\":\"GETRETAILERCARDS\"}", "RetailerCardsData");
        // First card on, second off, and the global toggle off because not every card is on.
        assertEquals("true false false", swipeStatus(cards));

        // The first global toggle finds not all on and opts all in; the second finds all on and
        // opts all out; both end on OPTCARDFORSINGLESWIPESUCCESS.
        for (String all : new String[] {"true", "false"}) {
            StartHost.await("OPTCARDFORSINGLESWIPESUCCESS", () -> new ActionDispatcher(page("Cards"), new JsonData("{\"cmd\":\"GLOBALOPTCARDSFORSINGLESWIPE\"}"), null, null).execute(null));
            assertEquals(all + " " + all + " " + all, swipeStatus(dispatch(page("Cards"), "{\"cmd\":\"GETRETAILERCARDS\"}", "RetailerCardsData")));
        }
    }

    /** The two cards' single-swipe toggles and the global one, as the cards list shows them. */
    private static String swipeStatus(JsonData cards) {
        // Both cards' toggles, then the global one, joined by spaces, e.g. "true false false".
        return cards.getStringValue("paymentCards[0].derivedData.singleSwipeToggleStatus") + " "
                + cards.getStringValue("paymentCards[1].derivedData.singleSwipeToggleStatus") + " " + cards.getStringValue("derivedData.paymentCards.globalSingleSwipeToggleStatus");
    }

    /** A card typed into the link page's fields and linked, until the submission's SUCCESS. */
    private static void linkPaymentCard(String number, String month, String year) throws Exception {
        UiElement page = form("CardNumberInput", number, "ExpirationMonthInput", month, "ExpirationYearInput", year);
        // LINKPAYMENTCARD fetches the token and goes on to SUBMITPAYMENTCARD, so the wait is on
        // the latter's SUCCESS.
        StartHost.await("SUBMITPAYMENTCARDSUCCESS", () -> new ActionDispatcher(page, new JsonData("{\"cmd\":\"LINKPAYMENTCARD\"}"), null, null).execute(null));
    }

    @Test
    public void catalogListsWhatPointsBuy() throws Exception {
        String account = signUp("ann@example.com");
        server.addOffer(new JSONObject().put("id", "c1").put("points", 300));
        // An offer priced in points is a catalog item; the FUEL offer has no points and is left
        // out.
        server.addOffer(new JSONObject().put("id", "o1").put("categoryId", "FUEL"));
        server.addTransaction(account, new JSONObject().put("referenceId", "t1").put("points", 500));

        JsonData catalog = dispatch(page("Rewards"), "{\"cmd\":\"GETCATALOG\"}", "CatalogData");

        assertEquals(1, catalog.getDataList("catalog").size());
        assertEquals("c1", catalog.getStringValue("catalog[0].id"));
        // The balance is the 500 points of the one transaction.
        assertEquals(500, catalog.getIntOrDefault("balance", 0));
    }

    /** The locations of the selected earned offer, then of the one in progress, inside the box around the member. */
    @Test
    public void offerLocationsAreTheSelectedOffersInsideTheBox() throws Exception {
        String account = signUp("ann@example.com");
        // Around the member at 40.0, −75.0: s1 and s3 lie about 1.4 km away, s2 about 167 km (1.5°
        // of latitude) and s4 about 85 km (1° of longitude at 40°), so a 5 km radius keeps only s1
        // and s3.
        server.addOffer(new JSONObject("{\"id\":\"e1\",\"locations\":[{\"id\":\"s1\",\"latitude\":40.01,\"longitude\":-75.01},{\"id\":\"s2\",\"latitude\":41.5,\"longitude\":-75}]}"));
        server.addOffer(new JSONObject("{\"id\":\"p1\",\"locations\":[{\"id\":\"s3\",\"latitude\":39.99,\"longitude\":-74.99},{\"id\":\"s4\",\"latitude\":40,\"longitude\":-76}]}"));
        run("{\"actionName\":\"OFFEROPTIN\",\"pathParams\":{\"offerId\":\"e1\"}}");
        // Opted in to both offers.
        run("{\"actionName\":\"OFFEROPTIN\",\"pathParams\":{\"offerId\":\"p1\"}}");
        // A transaction for e1 makes it earned; p1 stays in progress.
        server.addTransaction(account, new JSONObject().put("referenceId", "t1").put("offerId", "e1"));
        // where the member is, and the map radius (km) that config.xml would give
        DataManager.getInstance().put("CurrentLocation", new JsonData("{\"latitude\":\"40.0\",\"longitude\":\"-75.0\"}"), "no");
        ConfigManager.store.getSelectedConfig().putString("mapRadius", "5");

        dispatch(page("Rewards"), "{\"cmd\":\"GETEARNEDREWARDS\"}", "EarnedRewardsData");
        VariableStore.getInstance().parseAndStore("EarnedRewardsData.offerRewardDetails[selected]:0");
        // Index 0 picks e1, the earned offer, whose only nearby location is s1.
        JsonData earned = dispatch(page("Map"), "{\"cmd\":\"GETLOCATIONSFOREARNEDOFFER\"}", "LocationsData");
        assertEquals(1, earned.getDataList("locations").size());
        assertEquals("s1", earned.getStringValue("locations[0].id"));

        dispatch(page("Rewards"), "{\"cmd\":\"GETREWARDSINPROGRESS\"}", "RewardsInProgressData");
        VariableStore.getInstance().parseAndStore("RewardsInProgressData.offerRewardDetails[selected]:0");
        // a map page's content clears the locations shown before
        JsonData inProgress = dispatch(page("Map"), "{\"cmd\":\"GETLOCATIONSFORINPROGRESSOFFER\",\"clearCacheOnLoad\":true}", "LocationsData");
        assertEquals(1, inProgress.getDataList("locations").size());
        // Only p1's nearby location s3 is left, none of e1's.
        assertEquals("s3", inProgress.getStringValue("locations[0].id"));
    }

    /** A loyalty card number typed into the field selects the retailer whose card range holds it. */
    @Test
    public void typedLoyaltyCardNumberSelectsTheRetailerWhoseRangeHoldsIt() throws Exception {
        server.addOffer(new JSONObject().put("id", "h1").put("retailerId", "harbourmart").put("retailerName", "Harbour Mart"));
        // The offers' retailers are what GETRETAILERS lists.
        server.addOffer(new JSONObject().put("id", "f1").put("retailerId", "pierfuel").put("retailerName", "Pier Fuel"));
        DataManager.getInstance().put("CurrentLocation", new JsonData("{\"latitude\":\"40.0\",\"longitude\":\"-75.0\"}"), "no");
        UiElement page = shown("{\"type\":\"ContainerVertical\",\"name\":\"Cards\",\"children\":[{\"type\":\"InputText\","
                + "\"name\":\"LoyaltyCardInput\",\"changeActions\":[{\"cmd\":\"MATCHLOYALTYCARDSRANGE\"}]}]}");
        dispatch(page, "{\"cmd\":\"GETRETAILERS\"}", "RetailerDetailsData");

        EditText field = page.getViewHolder().getView().findViewWithTag("LoyaltyCardInput");
        // Focused first, as typing into the field would leave it.
        field.requestFocus();
        field.setText("6035551234");
        // Runs the change action posted by setText.
        shadowOf(Looper.getMainLooper()).idle();

        // The typed number falls in harbourmart's card range, so it is the selected matching
        // retailer.
        assertEquals("harbourmart", TemplateUtils.expandTemplate("|~ MatchingLoyaltyCardRangeData.retailers[selected].retailerId ~|"));
    }

    @Test
    public void rewardCodeActivationOptsInToItsOffer() throws Exception {
        // The code SPRING belongs to offer p1, the one activation should opt in to.
        server.addOffer(new JSONObject().put("id", "p1").put("promotionCode", "SPRING"));
        signUp("ann@example.com");

        JsonData activated = dispatch(form("RewardCodeInput", "SPRING"), "{\"cmd\":\"SUBMITREWARDCODEACTIVATION\"}", "RewardCodeActivationData");

        assertEquals("SUCCESS", activated.getStringOrEmpty("responseCode"));
        assertEquals("p1", activated.getStringOrEmpty("offerId"));
    }

    @Test
    public void sweepstakeEntryIsKeptForTheMember() throws Exception {
        signUp("ann@example.com");

        JsonData entered = dispatch(form("FirstNameInput", "Ann", "EmailAddressInput", "ann@example.com"), "{\"cmd\":\"SUBMITSWEEPSTAKE\"}", "SweepstakeData");

        assertEquals("SUCCESS", entered.getStringOrEmpty("responseCode"));
        assertEquals(1, entered.getIntOrDefault("entries", 0));
        // The last request received carries the typed first name in its body.
        assertTrue(server.received.get(server.received.size() - 1).contains("\"firstName\":\"Ann\""));
    }

    @Test
    public void retailerRulesShowWhatTheUpdateSet() throws Exception {
        signUp("ann@example.com");
        dispatch(page("Rules"), "{\"cmd\":\"UPDATERETAILERRULES\",\"postParams\":{\"retailerId\":\"r1\",\"rules\":{\"autoRedeem\":true}}}", "RetailerRulesData");
        // Clears the update's cached answer, so the read below has to come from GETRETAILERRULES.
        DataManager.getInstance().put("RetailerRulesData", null, "no");

        JsonData rules = dispatch(page("Rules"), "{\"cmd\":\"GETRETAILERRULES\"}", "RetailerRulesData");

        assertEquals("true", rules.getStringValue("retailerRules.r1.autoRedeem"));
    }

    @Test
    public void paymentTermsAreKeptUnderTheirRetailers() throws Exception {
        // paymentRetailers maps retailer id mc to the name Mastercard.
        DataManager.getInstance().put("SettingsData", new JsonData("{\"paymentRetailers\":{\"mc\":\"Mastercard\"}}"), "no");

        JsonData terms = dispatch(page("Wallet"), "{\"cmd\":\"GETPAYMENTTERMS\"}", "PaymentTermsData");

        // Terms are stored under the retailer's name, with its id inside.
        assertEquals("mc", terms.getStringValue("Mastercard.retailerId"));
        // A retailer missing from the map stays under its own key, visa.
        assertTrue(terms.getStringValue("visa.text").startsWith("Visa cards"));
        // Removed so later tests do not see this SettingsData.
        DataManager.getInstance().put("SettingsData", null, "no");
    }

    @Test
    public void cardOrderShipsToTheAddressTyped() throws Exception {
        String account = signUp("ann@example.com");

        JsonData order = dispatch(form("FirstNameInput", "Ann", "LastNameInput", "Lee", "ShippingStreet1Input", "1 Main St",
                "ShippingCityInput", "Springfield", "ShippingStateInput", "IL", "ShippingZipcodeInput", "62701"), "{\"cmd\":\"ORDERFRCARD\"}", "FRCardOrderData");

        assertEquals("SUCCESS", order.getStringOrEmpty("responseCode"));
        // The order carries the member's account number and the typed zip code.
        assertEquals(account, order.getStringOrEmpty("accountNumber"));
        assertEquals("62701", order.getStringOrEmpty("zipCode"));
    }

    @Test
    public void balanceDetailsSumWhatTheTransactionsEarnedAndRedeemed() throws Exception {
        String account = signUp("ann@example.com");
        server.addTransaction(account, new JSONObject().put("referenceId", "t1").put("points", 500));
        // A negative amount counts as redeemed: balance 500 − 200 = 300, earned 500, redeemed 200.
        server.addTransaction(account, new JSONObject().put("referenceId", "t2").put("points", -200));

        JsonData details = dispatch(page("Rewards"), "{\"cmd\":\"GETMEMBERBALANCEDETAILS\"}", "MemberBalanceDetailsData");

        assertEquals(300, details.getIntOrDefault("balance", 0));
        assertEquals(500, details.getIntOrDefault("earned", 0));
        assertEquals(200, details.getIntOrDefault("redeemed", 0));
    }

    @Test
    public void checkInNamesTheStationOfTheSiteAndItsPump() throws Exception {
        signUp("ann@example.com");

        // Site S1 and pump 4 are given; the station's name comes back from the server.
        JsonData checkIn = dispatch(page("Station"), "{\"cmd\":\"SUBMITCHECKIN\",\"postParams\":{\"siteId\":\"S1\",\"pumpNumber\":\"4\"}}", "CheckInData");

        assertEquals("SUCCESS", checkIn.getStringOrEmpty("responseCode"));
        assertEquals("Main Street", checkIn.getStringValue("station.name"));
        assertEquals("4", checkIn.getStringOrEmpty("pumpNumber"));
    }

    @Test
    public void reportedPermissionsAreKeptForTheMember() throws Exception {
        signUp("ann@example.com");

        JsonData reported = dispatch(page("Settings"), "{\"cmd\":\"REPORTPERMISSIONS\",\"postParams\":{\"location\":true,\"notifications\":false}}", "ReportPermissionsData");

        assertEquals("true", reported.getStringValue("permissions.location"));
        assertEquals("false", reported.getStringValue("permissions.notifications"));
    }

    /**
     * Prices of the stations within mapRadius (10 km, as config.xml would give it behind its hidden
     * names) of the current location.
     */
    @Test
    public void personalPricesAreThoseOfTheStationsNearby() throws Exception {
        signUp("ann@example.com");
        // With 10 km around 40.0, −75.0 only station S1 falls inside.
        ConfigManager.store.getSelectedConfig().putString("mapRadius", "10");
        DataManager.getInstance().put("CurrentLocation", new JsonData("{\"latitude\":\"40.0\",\"longitude\":\"-75.0\"}"), "no");

        JsonData prices = dispatch(page("Prices"), "{\"cmd\":\"GETPERSONALPRICE\"}", "PersonalPriceData");

        assertEquals(1, prices.getDataList("stations").size());
        assertEquals("S1", prices.getStringValue("stations[0].siteId"));
        // The first price for S1, as the server gives it.
        assertEquals("3.199", prices.getStringValue("stations[0].prices[0].price"));
    }

    @Test
    public void achCardGeneratedIsAmongTheMembersCards() throws Exception {
        signUp("ann@example.com");

        JsonData ach = dispatch(page("Wallet"), "{\"cmd\":\"GENERATEACHCARD\"}", "AchCardData");

        assertEquals("SUCCESS", ach.getStringOrEmpty("responseCode"));
        // The generated card's number is the first ACH card in a cards load afterwards.
        assertEquals(ach.getStringValue("card.cardNumber"), run("{\"actionName\":\"GETRETAILERCARDS\"}").getStringValue("achCards[0].cardNumber"));
    }
}
