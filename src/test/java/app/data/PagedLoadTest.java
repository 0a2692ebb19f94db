package app.data;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import com.quaridor.ccmd.data.content.StartHost;

/**
 * Paging of a registered list: DataLoader hands each load to ActionLoader, which asks PageTracker
 * for the page. The member API's answers do not arrive here (ApiClient picks its auth headers by
 * hidden names), so each page's answer is recorded as ActionLoader records it on success.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PagedLoadTest {
    private final DataLoader loader = DataLoader.companion.getInstance();

    @Before
    public void setUp() {
        StartHost.initDataManager();
        try {
            loader.initialize(RuntimeEnvironment.getApplication());
        } catch (Exception hiddenAssetReader) {
            // initialize keeps the context, then stops reading the action files through the
            // hidden-name asset reader; the paging state is set up as its last step does.
            PageTracker.Companion.getInstance().init(RuntimeEnvironment.getApplication());
        }
        loader.registerDataManager("TransactionsHistoryData", new JsonData("{\"cmd\":\"GETTRANSACTIONSHISTORY\"}"));
    }

    @After
    public void tearDown() {
        // The context is static; other tests run their loads without it.
        ReflectionHelpers.setStaticField(DataLoader.class, "appContext", null);
    }

    private static void pageAnswered(JsonData load, boolean more) {
        PageTracker.Companion.getInstance().storePageNumber(load, new JsonData("{\"moreRecordsAvailable\":" + more + "}"));
    }

    @Test
    public void loadMoreAsksForTheNextPageUntilTheLastOne() {
        JsonData first = new JsonData();
        loader.loadDataManager(null, "TransactionsHistoryData", first);
        assertEquals(1, first.getIntOrDefault("PageNumber", 0));
        assertEquals(20, first.getIntOrDefault("PageSize", 0));
        pageAnswered(first, true);

        JsonData second = new JsonData();
        loader.loadMoreDataManager(null, "TransactionsHistoryData", second);
        assertEquals("LoaMore", second.getStringOrEmpty("LoadType"));
        assertEquals(2, second.getIntOrDefault("PageNumber", 0));
        pageAnswered(second, false);

        JsonData after = new JsonData();
        loader.loadMoreDataManager(null, "TransactionsHistoryData", after);
        assertEquals(-1, after.getIntOrDefault("PageNumber", 0));
    }
}
