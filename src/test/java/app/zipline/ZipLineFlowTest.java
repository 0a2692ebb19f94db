/*
 * Exercises the ZipLine payment module through ActionDispatcher without any request leaving the
 * app. Each command's load throws once its request is built, so run() swallows that throw and
 * returns the dispatcher for its payload. answer() plays the server's part by caching a response
 * under its key and firing "<key>Available". setUp seeds DataManager with the member's address, a
 * card with its PIN and an enrollment URL, and tearDown clears DataLoader's static context.
 * RecordingActionHelper logs each action run in a page's context, so the pump activation can be
 * read back while the outdoor status is followed through each answer.
 */
package app.zipline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.TextView;

import app.bridge.JsonMapConverter;
import app.credentials.CredentialsHolder;
import app.data.ApiError;
import app.data.DataLoader;
import app.data.DataManager;
import app.data.JsonData;
import app.datepicker.ActionHelper;
import app.navigation.ZipLineDataLoader;
import app.rewards.UserDataStore;

import com.pdi.common.event.EventManager;
import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.quaridor.ccmd.data.content.StartHost;

import stubserver.StubServer;

/**
 * ZipLine commands as the dispatcher routes them into the module. Their loads stop on hidden names
 * (the asset reader for ZipLineApiActions.json, and ApiRequest.getBody's charset for the JSON
 * body), so no ZipLine request leaves the app here: each step starts behind that point, with the
 * server's answer put where ActionLoader caches it and its "<key>Available" event fired. The
 * pump's activation stops at the same reader as its dispatcher is built (DataLoader's post-API
 * actions), so the activation action is recorded as the pay step hands it on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ZipLineFlowTest.RecordingActionHelper.class,
        instrumentedPackages = "app.datepicker")
public class ZipLineFlowTest {

    @Before
    public void setUp() {
        // Both keep the application context that the dispatched loads need; their later steps
        // throw, and StartHost.step swallows that.
        StartHost.initDataManager();
        StartHost.initDataLoader();
        UserDataStore.Companion.clear();
        DataManager.getInstance().put("UserData", new JsonData("{\"emailAddress\":\"ann@example.com\"}"), "no");
        DataManager.getInstance().put("ZipLineCardData", new JsonData("{\"cardNumber\":\"7001\",\"pin\":\"2468\"}"), "no");
        // The enrollment test expects this URL inside the generated HTML form.
        DataManager.getInstance().put("ConfigData", new JsonData("{\"zipLineEnrollmentURL\":\"https://enroll.example/start\"}"), "no");
    }

    @After
    public void tearDown() {
        // The context is static; other tests run their loads without it.
        ReflectionHelpers.setStaticField(DataLoader.class, "appContext", null);
    }

    /** Records each action that a ZipLine step runs in its page's context, then runs it. */
    @Implements(ActionHelper.class)
    public static class RecordingActionHelper {
        /**
         * Static, so it keeps filling across tests; the pump test reads only its last entry.
         */
        static final List<JsonData> actions = new ArrayList<>();

        @Implementation
        protected static void runActionInContext(UiElement uiElement, JsonData json, CcmdActivity activity) {
            actions.add(json);
            // Calls the real ActionHelper method through the reflector's @Direct binding, so
            // recording does not keep the action from running.
            reflector(ActionHelperReflector.class).runActionInContext(uiElement, json, activity);
        }
    }

    @ForType(ActionHelper.class)
    interface ActionHelperReflector {
        @Static
        @Direct
        void runActionInContext(UiElement uiElement, JsonData json, CcmdActivity activity);
    }

    /**
     * Returns the dispatcher even when its load throws, so a test can read the payload it built.
     */
    private static ActionDispatcher run(UiElement page, String action) {
        ActionDispatcher dispatcher = new ActionDispatcher(page, new JsonData(action), null, null);
        try {
            dispatcher.execute(null);
        } catch (Exception hiddenAssetReader) {
            // The module's request has been built; its load stops where DataLoader reads the
            // action from ZipLineApiActions.json through the hidden-name asset reader.
        }
        return dispatcher;
    }

    private static void answer(String key, String response) {
        // Cached first, so the module step woken by the "Available" event finds the answer under
        // its key.
        DataManager.getInstance().put(key, new JsonData(response), "no");
        try {
            EventManager.executeEvent(key + "Available");
        } catch (Exception hiddenAssetReader) {
            // The follow-up request stops as in run().
        }
    }

    private static String outdoorStatus() {
        // The outdoor payment's status, which each run and answer below moves on.
        return DataManager.getInstance().getValue("ZipLineTransactionData.outdoorPay.status");
    }

    @Test
    public void enrollmentBuildsThePostFormForTheEnrollmentSite() {
        run(null, "{\"cmd\":\"ZIPLINEACHGETENROLLUSERHTML\"}");

        String encoded = DataManager.getInstance().getValue("ZiplineEnrollUserHTMLData.html");
        // The page's HTML is cached as Base64 without padding; decoding it lets the test look for
        // the enrollment URL and the auto-submitting form.
        String html = new String(android.util.Base64.decode(encoded, android.util.Base64.NO_PADDING));
        assertTrue(html, html.contains("https://enroll.example/start"));
        assertTrue(html.contains("document.forms['submitForm'].submit()"));
    }

    @Test
    public void userTokenRequestSendsTheStoredPinValue() {
        // An address read before the member's data is cached is read again once it is.
        DataManager.getInstance().put("UserData", new JsonData("{}"), "no");
        // An empty address read here must not stick: once UserData has one, the request built
        // below carries it.
        assertEquals("", new UserDataStore().getEmailAddress());
        DataManager.getInstance().put("UserData", new JsonData("{\"emailAddress\":\"ann@example.com\"}"), "no");
        ActionDispatcher request = run(null, "{\"cmd\":\"ZipLineGetUserToken\"}");

        JsonData postParams = request.getPayload().getObject("postParams");
        assertEquals("ann@example.com", postParams.getStringOrEmpty("Email"));
        // The PIN comes from the ZipLineCardData seeded in setUp.
        assertEquals("2468", postParams.getStringOrEmpty("PIN"));
        assertEquals("ZipLineApiActions.json", request.getPayload().getStringOrEmpty("apiActionsFileName"));
    }

    @Test
    public void tokenAnswersAreStandardizedAndTheTransactionTokenIsKept() {
        ZipLineDataLoader loader = new ZipLineDataLoader();
        // An Error.ID of 0 is rewritten into a response that ApiError reads as a success.
        String ok = loader.standardizeResponse(new HashMap(), "{\"Error\":{\"ID\":0},\"SessionID\":\"S1\",\"Token\":\"T1\"}");
        assertTrue(new ApiError(ok).isSuccess());
        // The transaction-token step copies Token and SessionID into ZipLinePaymentAuthTokenData.
        loader.manipulateResponse("ZipLineGetTransactionToken", JsonMapConverter.toMap(new JsonData(ok)));
        assertEquals("T1", DataManager.getInstance().getValue("ZipLinePaymentAuthTokenData.Token"));
        assertEquals("S1", DataManager.getInstance().getValue("ZipLinePaymentAuthTokenData.SessionID"));

        ApiError refused = new ApiError(loader.standardizeResponse(new HashMap(), "{\"Error\":{\"ID\":14,\"Message\":\"Wrong PIN\"}}"));
        assertTrue(refused.isFailure());
        // A nonzero Error.ID is a failure; ID 14 here comes back as error code "2614".
        assertEquals("2614", refused.getErrorCode());
    }

    @Test
    public void outdoorPayActivatesThePumpWithTheFormsChoicesAndFollowsTheTransaction() {
        // A minimal pay-at-pump page holding the three inputs the pay step reads: the amount, the
        // full-tank toggle and the rewards toggle.
        UiElement page = UiElement.createElement(new JsonData("{\"name\":\"PayAtPump\",\"type\":\"CONTAINERVERTICAL\",\"children\":["
                + "{\"name\":\"AmountInput\",\"type\":\"INPUTTEXT\"},{\"name\":\"FullTankInputToggle\",\"type\":\"TOGGLE\"},"
                + "{\"name\":\"UseRewardsInputToggle\",\"type\":\"TOGGLE\"}]}"), null);
        // Rendering builds each element's view, so the typed amount and the toggle click below
        // reach the page.
        page.render(Robolectric.buildActivity(CcmdActivity.class).get(), new JsonData());
        ((TextView) page.findElement("AmountInput", null).getViewHolder().getView()).setText("40.00");
        // Only the rewards toggle is switched on; full tank stays off.
        page.findElement("UseRewardsInputToggle", null).getViewHolder().getView().performClick();

        run(page, "{\"cmd\":\"ZipLinePreAuthOutdoorPay\"}");
        // Without a transaction token, pre-authorization halts at UserTokenNotAvailable until the
        // token answer arrives.
        assertEquals("UserTokenNotAvailable", outdoorStatus());
        answer("ZipLinePaymentAuthTokenData", "{\"Error\":{\"ID\":0},\"SessionID\":\"S1\",\"Token\":\"T1\"}");
        assertEquals("PreAuthorized", outdoorStatus());

        run(page, "{\"cmd\":\"ZipLineAuthOutdoorPay\"}");
        // The last recorded action is the one the pay step handed on.
        JsonData activation = RecordingActionHelper.actions.get(RecordingActionHelper.actions.size() - 1);
        assertEquals("ZipLineActivateStorePump", activation.getStringOrEmpty("cmd"));
        // With the rewards toggle on and 40.00 typed, the preferences carry LoyaltySelection 2 and
        // the amount as the typed string.
        assertEquals("{\"LoyaltySelection\":2,\"AuthAmount\":\"40.00\"}", activation.getObject("postParams").getObject("CustomerPreferences").toString());
        answer("ZipLineActivateStorePumpData", "{\"Error\":{\"ID\":0}}");
        assertEquals("Authorized", outdoorStatus());

        // TransactionStatus "1" reads as InProgress, and "2" below reads as Completed.
        answer("ZipLineTransactionResultData", "{\"Error\":{\"ID\":0},\"TransactionResult\":{\"TransactionStatus\":\"1\"}}");
        assertEquals("InProgress", outdoorStatus());
        answer("ZipLineTransactionResultData", "{\"Error\":{\"ID\":0},\"TransactionResult\":{\"TransactionStatus\":\"2\"}}");
        assertEquals("Completed", outdoorStatus());
    }

    @Test
    public void logoutDropsTheZipLineUserTokenThatAnEarlierRunStored() throws Exception {
        // DataManager keeps its stored-values helper from an earlier test's application
        ReflectionHelpers.setField(DataManager.getInstance(), "prefsHelper", null);
        DataManager.getInstance().put("ZipLineUserTokenData", new JsonData("{\"UserToken\":\"U1\"}"), "persist");
        CredentialsHolder.getInstance().storeToken("{\"memberAccessToken\":\"M1\",\"userId\":\"ann@example.com\"}");
        StubServer server = StubServer.start(Paths.get("src", "test", "resources", "device", "pages.json"));
        try {
            // the next start, with the member still logged in, then LOGOUT
            CcmdActivity activity = StartHost.boot(server).activity;
            new ActionDispatcher(null, new JsonData("{\"cmd\":\"LOGOUT\"}"), activity, null).execute(null);
        } finally {
            // Stopped even when the start or LOGOUT throws.
            server.stop();
        }
        // LOGOUT must remove the token stored before the start.
        assertNull(DataManager.getInstance().getData("ZipLineUserTokenData"));
    }
}
