package app.zipline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bridge.JsonMapConverter;
import app.data.ApiError;
import app.data.DataLoader;
import app.data.DataManager;
import app.data.JsonData;
import app.navigation.ZipLineDataLoader;
import app.rewards.UserDataStore;

import com.pdi.common.event.EventManager;
import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.ScrollPageLayout;
import com.quaridor.ccmd.ui.UiElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import com.quaridor.ccmd.data.content.StartHost;

/**
 * ZipLine commands as the dispatcher routes them into the module. Their loads stop on hidden names
 * (the asset reader for ZipLineApiActions.json, and ApiRequest.getBody's charset for the JSON
 * body), so no ZipLine request leaves the app here: each step starts behind that point, with the
 * server's answer put where ActionLoader caches it and its "<key>Available" event fired.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZipLineFlowTest {

    @Before
    public void setUp() {
        StartHost.initDataManager();
        StartHost.initDataLoader();
        UserDataStore.Companion.clear();
        DataManager.getInstance().put("UserData", new JsonData("{\"emailAddress\":\"ann@example.com\"}"), "no");
        DataManager.getInstance().put("ZipLineCardData", new JsonData("{\"cardNumber\":\"7001\",\"pin\":\"2468\"}"), "no");
        DataManager.getInstance().put("ConfigData", new JsonData("{\"zipLineEnrollmentURL\":\"https://enroll.example/start\"}"), "no");
    }

    @After
    public void tearDown() {
        // The context is static; other tests run their loads without it.
        ReflectionHelpers.setStaticField(DataLoader.class, "appContext", null);
    }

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
        DataManager.getInstance().put(key, new JsonData(response), "no");
        try {
            EventManager.executeEvent(key + "Available");
        } catch (Exception hiddenAssetReader) {
            // The follow-up request stops as in run().
        }
    }

    private static String outdoorStatus() {
        return DataManager.getInstance().getValue("ZipLineTransactionData.outdoorPay.status");
    }

    @Test
    public void enrollmentBuildsThePostFormForTheEnrollmentSite() {
        run(null, "{\"cmd\":\"ZIPLINEACHGETENROLLUSERHTML\"}");

        String encoded = DataManager.getInstance().getValue("ZiplineEnrollUserHTMLData.html");
        String html = new String(android.util.Base64.decode(encoded, android.util.Base64.NO_PADDING));
        assertTrue(html, html.contains("https://enroll.example/start"));
        assertTrue(html.contains("document.forms['submitForm'].submit()"));
    }

    @Test
    public void userTokenRequestSendsTheStoredPinValue() {
        ActionDispatcher request = run(null, "{\"cmd\":\"ZipLineGetUserToken\"}");

        JsonData postParams = request.getPayload().getObject("postParams");
        assertEquals("ann@example.com", postParams.getStringOrEmpty("Email"));
        assertEquals("2468", postParams.getStringOrEmpty("PIN"));
        assertEquals("ZipLineApiActions.json", request.getPayload().getStringOrEmpty("apiActionsFileName"));
    }

    @Test
    public void tokenAnswersAreStandardizedAndTheTransactionTokenIsKept() {
        ZipLineDataLoader loader = new ZipLineDataLoader();
        String ok = loader.standardizeResponse(new HashMap(), "{\"Error\":{\"ID\":0},\"SessionID\":\"S1\",\"Token\":\"T1\"}");
        assertTrue(new ApiError(ok).isSuccess());
        loader.manipulateResponse("ZipLineGetTransactionToken", JsonMapConverter.toMap(new JsonData(ok)));
        assertEquals("T1", DataManager.getInstance().getValue("ZipLinePaymentAuthTokenData.Token"));
        assertEquals("S1", DataManager.getInstance().getValue("ZipLinePaymentAuthTokenData.SessionID"));

        ApiError refused = new ApiError(loader.standardizeResponse(new HashMap(), "{\"Error\":{\"ID\":14,\"Message\":\"Wrong PIN\"}}"));
        assertTrue(refused.isFailure());
        assertEquals("2614", refused.getErrorCode());
    }

    @Test
    public void outdoorPayActivatesThePumpAndFollowsTheTransaction() {
        UiElement page = new ScrollPageLayout(new JsonData("{\"name\":\"PayAtPump\"}"), null);

        run(page, "{\"cmd\":\"ZipLinePreAuthOutdoorPay\"}");
        assertEquals("UserTokenNotAvailable", outdoorStatus());
        answer("ZipLinePaymentAuthTokenData", "{\"Error\":{\"ID\":0},\"SessionID\":\"S1\",\"Token\":\"T1\"}");
        assertEquals("PreAuthorized", outdoorStatus());

        run(page, "{\"cmd\":\"ZipLineAuthOutdoorPay\"}");
        answer("ZipLineActivateStorePumpData", "{\"Error\":{\"ID\":0}}");
        assertEquals("Authorized", outdoorStatus());

        answer("ZipLineTransactionResultData", "{\"Error\":{\"ID\":0},\"TransactionResult\":{\"TransactionStatus\":\"1\"}}");
        assertEquals("InProgress", outdoorStatus());
        answer("ZipLineTransactionResultData", "{\"Error\":{\"ID\":0},\"TransactionResult\":{\"TransactionStatus\":\"2\"}}");
        assertEquals("Completed", outdoorStatus());
    }
}
