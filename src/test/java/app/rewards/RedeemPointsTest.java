/*
 * Drives a points redemption end to end under Robolectric. Each test starts a StubServer and joins
 * the member API to it through StartHost. It then runs commands through ActionDispatcher on a
 * Rewards page and waits with StartHost.await for the event that ends the load. The confirmed case
 * seeds the server with a 750-point transaction and a 500-point offer, loads the catalog and
 * balance first, then redeems 500 points and checks the cached data. The refused case redeems with
 * no points earned, and setUp and tearDown must pair, since endMemberApi clears the DataLoader
 * statics that initMemberApi fills.
 */
package app.rewards;

import static org.junit.Assert.assertEquals;

import app.data.DataManager;
import app.format.StateCache;
import app.member.MemberRequestsTest;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.ScrollPageLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.quaridor.ccmd.data.content.StartHost;

import app.data.JsonData;
import stubserver.StubServer;

/**
 * A points redemption as the dispatcher starts it, its requests going on to the stand-in server
 * behind ApiClient's stops on hidden strings (MemberRequestsTest's shadows).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {MemberRequestsTest.RecordingApiClient.class,
        MemberRequestsTest.JsonBodyApiRequest.class}, instrumentedPackages = "app.auth")
public class RedeemPointsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Started before initMemberApi, which builds the API configuration from this server's URL.
        server = StubServer.start();
        StartHost.initMemberApi(server);
    }

    @After
    public void tearDown() {
        // Stopped before the member API is ended; endMemberApi then empties DataLoader's action
        // table and context, so later tests' loads run without them.
        server.stop();
        StartHost.endMemberApi();
    }

    @Test
    public void confirmedRedemptionRefreshesCatalogAndBalance() throws Exception {
        String account = MemberRequestsTest.signUp("ann@example.com");
        server.addTransaction(account, new JSONObject().put("referenceId", "t1").put("points", 750));
        server.addOffer(new JSONObject().put("id", "o1").put("points", 500));
        ScrollPageLayout rewards = new ScrollPageLayout(new JsonData("{\"name\":\"Rewards\"}"), null);
        // Each load is awaited up to its own SUCCESS event, so the redemption starts with the
        // catalog and the balance already cached.
        for (String cmd : new String[] {"GETCATALOG", "GETMEMBERBALANCE"}) {
            StartHost.await(cmd + "SUCCESS", () -> new ActionDispatcher(rewards, new JsonData("{\"cmd\":\"" + cmd + "\"}"), null, null).execute(null));
        }

        // the redemption, then its transaction's detail, then the catalog and the balance again
        StartHost.await("GETMEMBERBALANCESUCCESS", () -> new ActionDispatcher(rewards,
                new JsonData("{\"cmd\":\"REDEEMPOINTS\",\"postParams\":{\"points\":\"500\"}}"), null, null).execute(null));

        // The transaction detail fetched after the redemption records the spend as negative
        // points.
        assertEquals(-500, DataManager.getInstance().getData("TransactionDetailData").getIntOrDefault("points", 0));
        assertEquals(1, DataManager.getInstance().getData("MemberBalanceData").getDataList("balances").size());
        // 750 points earned minus 500 redeemed leaves 250 in the single balance entry.
        assertEquals(250, DataManager.getInstance().getData("MemberBalanceData").getDataList("balances").get(0).getIntOrDefault("balance", 0));
        assertEquals(1, DataManager.getInstance().getData("CatalogData").getDataList("catalog").size());
        // The command's own outcome, kept in StateCache under its cmd name.
        assertEquals("success", StateCache.Companion.getInstance().get("REDEEMPOINTS"));
    }

    @Test
    public void refusedRedemptionFails() throws Exception {
        // The account id is not kept, because no transaction is added, so this member has no
        // points to spend.
        MemberRequestsTest.signUp("bob@example.com");
        ScrollPageLayout rewards = new ScrollPageLayout(new JsonData("{\"name\":\"Rewards\"}"), null);

        // no points earned yet, so the server refuses the redemption
        StartHost.await("RedeemPointsDataError", () -> new ActionDispatcher(rewards,
                new JsonData("{\"cmd\":\"REDEEMPOINTS\",\"postParams\":{\"points\":\"500\"}}"), null, null).execute(null));

        assertEquals("failed", StateCache.Companion.getInstance().get("REDEEMPOINTS"));
    }
}
