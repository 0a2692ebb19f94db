/*
 * Feeds offer responses to FrictionDataHelper and checks the fields it derives: display values,
 * requirement status and rank order for an offer list, and attribute rewards summed per tag and
 * sorted as amounts. It also checks that updateFrictionStatus marks an offer as opted in across
 * the cached OffersData and OfferDetailsData, and that ApiError reads its codes from the nested
 * error object.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import com.quaridor.ccmd.data.content.StartHost;

/**
 * An offers response as MemberRequests hands it to FrictionDataHelper, which derives the
 * requirements and the display values through OfferDisplayTemplates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OfferResponseTest {

    @Before
    public void setUp() {
        // DataManager must exist before tests put or read cached responses.
        StartHost.initDataManager();
        // The first step of ConfigManager's init, which stops later on the hidden config reader;
        // AppDataLoader reads its assets through this context.
        ConfigManager.setAppContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void offersAreRewrittenForDisplayAndSortedByRank() {
        // o2 (rank 2) comes before o1 (rank 1) in the response, so the order checked below comes
        // from sorting by rank.
        JsonData response = new JsonData("{\"responseCode\":\"SUCCESS\",\"offers\":["
                + "{\"id\":\"o2\",\"rank\":\"2\",\"rewardType\":\"POINTS\",\"rewardAmount\":\"50\",\"unitType\":\"pts\","
                + "\"requirements\":{\"CCLinked\":\"NO\"}},"
                + "{\"id\":\"o1\",\"rank\":\"1\",\"rewardType\":\"PERCNT_OFF\",\"rewardAmount\":\"100\",\"unitType\":\"each\"}]}");

        List<JsonData> offers = FrictionDataHelper.processResponse("GETOFFERSBYCATEGORY", response, null).getDataList("offers");

        assertEquals("o1", offers.get(0).getStringOrEmpty("id"));
        // PERCNT_OFF at 100 is shown as FREE.
        assertEquals("FREE", offers.get(0).getStringValue("derivedData.displayValue"));
        // o1 has no requirements, so all are met; o2's CCLinked is NO, so its status is No.
        assertEquals("Yes", offers.get(0).getStringValue("derivedData.allRequirementsMet"));
        // POINTS 50 in pts is shown as "50 PTS", the unit upper-cased.
        assertEquals("50 PTS", offers.get(1).getStringValue("derivedData.displayValue"));
        assertEquals("POINTS__SINGLE_VISIT__BASKET_OFFER", offers.get(1).getStringValue("derivedData.displayValueKey"));
        assertEquals("No", offers.get(1).getStringValue("derivedData.allRequirementsMet"));
    }

    @Test
    public void attributeRewardTotalsSortAsAmounts() {
        // Tag big sums 6.0 + 4.0 = 10 and small is 9.5; ascending gives small then big, while a
        // text sort would put "10" first.
        JsonData response = new JsonData("{\"responseCode\":\"SUCCESS\",\"offerDetails\":{\"rewardType\":\"TARGET_PRC\","
                + "\"rewardAmount\":\"5\",\"unitType\":\"each\",\"attributeRewards\":["
                + "{\"tag\":\"big\",\"rewardAmount\":6.0},{\"tag\":\"small\",\"rewardAmount\":9.5},{\"tag\":\"big\",\"rewardAmount\":4.0}]}}");

        JsonData details = FrictionDataHelper.processResponse("GETOFFERDETAILS", response, null).getObject("offerDetails");

        List<JsonData> ascending = details.getDataListByPath("derivedData.aggrAttributeRewardsAscending");
        assertEquals("small", ascending.get(0).getStringOrEmpty("tag"));
        assertEquals("big", ascending.get(1).getStringOrEmpty("tag"));
        // The sum is written as 10, not 10.0.
        assertEquals("10", ascending.get(1).getStringValue("aggregateRewardAmount"));
    }

    @Test
    public void optInMarksTheOfferInEveryCachedResponse() {
        DataManager.getInstance().put("OffersData", new JsonData("{\"offers\":[{\"id\":\"o1\"},{\"id\":\"o2\"}]}"), "no");
        DataManager.getInstance().put("OfferDetailsData", new JsonData("{\"offerDetails\":{\"id\":\"o1\"}}"), "no");

        // The upper-case id matches o1 in both containers while o2 stays unmarked, so the match
        // ignores case.
        FrictionDataHelper.updateFrictionStatus("O1");

        assertEquals("optIn", DataManager.getInstance().getValue("OffersData.offers[0].frictionOfferStatus"));
        assertEquals("", DataManager.getInstance().getValue("OffersData.offers[1].frictionOfferStatus"));
        assertEquals("optIn", DataManager.getInstance().getValue("OfferDetailsData.offerDetails.frictionOfferStatus"));
    }

    @Test
    public void customErrorCodeIsReadInsideTheErrorObject() {
        // Both codes sit inside the "error" object, not at the top level.
        ApiError error = new ApiError("{\"error\":{\"code\":\"41\",\"CustomErrorCodeKey\":\"LOGIN_41\"}}");
        assertEquals("LOGIN_41", error.getCustomErrorCode());
        assertEquals("41", error.getErrorCode());
    }
}
