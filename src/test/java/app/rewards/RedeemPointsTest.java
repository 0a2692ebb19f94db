package app.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.data.DataLoader;
import app.data.DataManager;
import app.data.JsonData;
import app.format.StateCache;

import com.pdi.common.event.EventManager;
import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.ScrollPageLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import com.quaridor.ccmd.data.content.StartHost;

/**
 * A points redemption as the dispatcher starts it. The member API's answers do not arrive here
 * (ApiClient picks its auth headers by hidden names), so each answer is put where ActionLoader
 * caches it and its "<key>Available" event is fired.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RedeemPointsTest {

    @Before
    public void setUp() {
        StartHost.initDataManager();
        StartHost.initDataLoader();
    }

    @After
    public void tearDown() {
        // The context is static; other tests run their loads without it.
        ReflectionHelpers.setStaticField(DataLoader.class, "appContext", null);
    }

    private static void answer(String key, String response) {
        DataManager.getInstance().put(key, new JsonData(response), "no");
        EventManager.executeEvent(key + "Available");
    }

    private static String state(String command) {
        return StateCache.Companion.getInstance().get(command);
    }

    @Test
    public void confirmedRedemptionRefreshesCatalogAndBalance() {
        ActionDispatcher redeem = new ActionDispatcher(new ScrollPageLayout(new JsonData("{\"name\":\"Rewards\"}"), null),
                new JsonData("{\"cmd\":\"REDEEMPOINTS\",\"postParams\":{\"points\":\"500\"}}"), null, null);
        redeem.execute(null);

        answer("RedeemPointsData", "{\"responseCode\":\"SUCCESS\",\"authId\":\"A-17\"}");
        assertNotNull(state("GETTRANSACTIONDETAIL"));

        answer("TransactionDetailData", "{\"responseCode\":\"SUCCESS\",\"referenceId\":\"A-17\"}");
        assertNotNull(state("GETCATALOG"));
        assertNotNull(state("GETMEMBERBALANCE"));
        assertEquals("success", state("REDEEMPOINTS"));
    }
}
