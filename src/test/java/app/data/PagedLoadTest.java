/*
 * Starts a StubServer and the member API around each test, then pages through 45 transactions: the
 * first load gives 20, each GETMOREDATA adds the next page, the third brings the total to 45, and
 * a fourth sends no request. The load helper runs one command from the list element, waits for the
 * history's SUCCESS and returns how many transactions the container now holds.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import app.member.MemberRequestsTest;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.ScrollPageLayout;
import com.quaridor.ccmd.ui.UiElement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.quaridor.ccmd.data.content.StartHost;

import stubserver.StubServer;

/**
 * Paging of a bound list: the dispatcher's first load, then GETMOREDATA from the list, each load
 * asking PageTracker for its page and going on to the stand-in server behind ApiClient's stops on
 * hidden strings (MemberRequestsTest's shadows).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {MemberRequestsTest.RecordingApiClient.class,
        MemberRequestsTest.JsonBodyApiRequest.class}, instrumentedPackages = "app.auth")
public class PagedLoadTest {
    // A fresh server per test, so its accounts and received requests start empty.
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        StartHost.initMemberApi(server);
    }

    @After
    public void tearDown() {
        server.stop();
        // Ended after the server stops, as the counterpart of initMemberApi in setUp.
        StartHost.endMemberApi();
    }

    private static int load(UiElement list, String cmd) throws Exception {
        // The wait ends on GETTRANSACTIONSHISTORYSUCCESS for both commands, since GETMOREDATA
        // loads the same history.
        StartHost.await("GETTRANSACTIONSHISTORYSUCCESS", () -> new ActionDispatcher(list, new JsonData("{\"cmd\":\"" + cmd + "\"}"), null, null).execute(null));
        // The count is cumulative: each page is added to the list already held.
        return DataManager.getInstance().getData("TransactionsHistoryData").getDataList("transactions").size();
    }

    @Test
    public void moreDataLoadsTheNextPageUntilTheLastOne() throws Exception {
        String account = MemberRequestsTest.signUp("ann@example.com");
        for (int i = 1; i <= 45; i++) {
            server.addTransaction(account, new JSONObject().put("referenceId", "t" + i).put("points", 10));
        }
        // The binding ties the list to TransactionsHistoryData.transactions, the list GETMOREDATA
        // extends.
        UiElement list = new ScrollPageLayout(new JsonData("{\"name\":\"History\",\"binding\":\"TransactionsHistoryData.transactions\"}"), null);

        // Pages of 20: 20, then 40, then 45 with only 5 on the last page.
        assertEquals(20, load(list, "GETTRANSACTIONSHISTORY"));
        assertEquals(40, load(list, "GETMOREDATA"));
        assertEquals(45, load(list, "GETMOREDATA"));

        // Requests so far, to show that a load after the last page sends none.
        int sent = server.received.size();
        new ActionDispatcher(list, new JsonData("{\"cmd\":\"GETMOREDATA\"}"), null, null).execute(null);
        // With no request there is no SUCCESS to wait for, so a fixed pause gives any stray
        // request time to reach the server.
        Thread.sleep(300);
        assertEquals(sent, server.received.size());
    }
}
