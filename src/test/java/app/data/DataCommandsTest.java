/*
 * Runs data commands through ActionDispatcher on a Cart container of three items that setUp puts
 * fresh before each test, then reads the lists the commands wrote back under Cart. The run helper
 * executes one JSON action with no element or activity, and names turns a list under Cart into its
 * item names joined by spaces, so each test compares one short string.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.quaridor.ccmd.ui.ActionDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import com.quaridor.ccmd.data.content.StartHost;

/**
 * The data commands (FILTER, SORTBY, GROUPBYASARRAY, MAPDATA, ...) as the dispatcher runs them on a cached
 * container, alone and one after another in a SYNC.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataCommandsTest {

    @Before
    public void setUp() {
        // DataManager has to exist before the put at the end of setUp stores Cart in it.
        StartHost.initDataManager();
        ExpressionEvaluator.initialize();
        // Prices are strings "10", "2" and "9": a text sort would give tea gum cola, a numeric one
        // gum cola tea, so the SORTBY test tells the two apart.
        DataManager.getInstance().put("Cart", new JsonData("{\"items\":["
                + "{\"name\":\"tea\",\"kind\":\"drink\",\"price\":\"10\"},"
                + "{\"name\":\"gum\",\"kind\":\"snack\",\"price\":\"2\"},"
                + "{\"name\":\"cola\",\"kind\":\"drink\",\"price\":\"9\"}]}"), "no");
    }

    /**
     * The action alone drives the dispatcher: no element, no activity and nothing for the other
     * arguments.
     */
    private static void run(String action) {
        new ActionDispatcher(null, new JsonData(action), null, null).execute(null);
    }

    private static String names(String path) {
        StringBuilder out = new StringBuilder();
        // The path is read inside Cart, e.g. "sorted" reads Cart.sorted.
        for (Object item : DataManager.getInstance().getData("Cart").getDataListByPath(path)) {
            // Items tea and cola build "tea cola ", and the trim drops the last space.
            out.append(((JsonData) item).getStringOrEmpty("name")).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void sortByOrdersNumbersAsNumbers() {
        // Ascending by number: 2 (gum), 9 (cola), 10 (tea).
        run("{\"cmd\":\"SORTBY\",\"keys\":\"price\",\"source\":\"Cart.items\",\"target\":\"Cart.sorted\"}");
        assertEquals("gum cola tea", names("sorted"));
        // The same sort with isAscending false writes the reverse order over the same target.
        run("{\"cmd\":\"SORTBY\",\"keys\":\"price\",\"isAscending\":false,\"source\":\"Cart.items\",\"target\":\"Cart.sorted\"}");
        assertEquals("tea cola gum", names("sorted"));
    }

    @Test
    public void filterKeepsMatchingItems() {
        // Local names the item under test, so only tea and cola, the two drinks, are copied.
        run("{\"cmd\":\"FILTER\",\"conditions\":\"Local.kind == 'drink'\",\"source\":\"Cart.items\",\"target\":\"Cart.drinks\"}");
        assertEquals("tea cola", names("drinks"));
    }

    @Test
    public void groupByAsArrayBuildsOneGroupPerValue() {
        // One group per distinct kind, in order of first appearance: drink (tea and cola), then
        // snack (gum); each group holds its key, its value and its items.
        run("{\"cmd\":\"GROUPBYASARRAY\",\"key\":\".kind\",\"source\":\"Cart.items\",\"target\":\"Cart.groups\"}");
        List<JsonData> groups = DataManager.getInstance().getData("Cart").getDataList("groups");
        assertEquals(2, groups.size());
        assertEquals("drink", groups.get(0).getStringOrEmpty("value"));
        assertEquals("kind", groups.get(0).getStringOrEmpty("key"));
        assertEquals(2, groups.get(0).getDataList("items").size());
        assertEquals("snack", groups.get(1).getStringOrEmpty("value"));
    }

    @Test
    public void syncRunsItsDataCommandsInTurnToTheLast() {
        // Each step reads what an earlier one left: SORTBY reads Cart.drinks that FILTER wrote,
        // and REMOVEDATA deletes drinks only after the sorted copy exists.
        run("{\"cmd\":\"SYNC\",\"syncActions\":["
                + "{\"cmd\":\"FILTER\",\"conditions\":\"Local.kind == 'drink'\",\"source\":\"Cart.items\",\"target\":\"Cart.drinks\"},"
                + "{\"cmd\":\"SORTBY\",\"keys\":\"price\",\"source\":\"Cart.drinks\",\"target\":\"Cart.sorted\"},"
                + "{\"cmd\":\"REMOVEDATA\",\"target\":\"Cart.drinks\"},"
                + "{\"cmd\":\"GROUPBYASARRAY\",\"key\":\"kind\",\"source\":\"Cart.items\",\"target\":\"Cart.groups\"},"
                + "{\"cmd\":\"GROUPBYASMAP\",\"key\":\"kind\",\"source\":\"Cart.items\",\"target\":\"Cart.byKind\"},"
                + "{\"cmd\":\"SETVALUEAT\",\"value\":\"'tea'\",\"target\":\"Cart.first\"},"
                + "{\"cmd\":\"SETVALUEAT\",\"value\":\"'gum'\",\"target\":\"Cart.last\"}]}");

        JsonData cart = DataManager.getInstance().getData("Cart");
        // The drinks tea (10) and cola (9) sorted ascending.
        assertEquals("cola tea", names("sorted"));
        assertEquals(false, cart.hasKey("drinks"));
        assertEquals(2, cart.getDataList("groups").size());
        // GROUPBYASMAP keys the groups by value, so byKind.snack holds gum alone.
        assertEquals(1, cart.getObject("byKind").getDataList("snack").size());
        assertEquals("tea", cart.getStringOrEmpty("first"));
        assertEquals("gum", cart.getStringOrEmpty("last"));
    }

    @Test
    public void syncGoesOnAfterAnIndexedItemLoopOverEveryItem() {
        // The inner SETVALUEAT target ".state" is taken relative to the item the loop is on.
        run("{\"cmd\":\"SYNC\",\"syncActions\":["
                + "{\"cmd\":\"INDEXEDITEMLOOP\",\"source\":\"Cart.items\",\"syncActions\":["
                + "{\"cmd\":\"SETVALUEAT\",\"value\":\"'seen'\",\"target\":\".state\"}]},"
                + "{\"cmd\":\"SETVALUEAT\",\"value\":\"Cart.items[2].state\",\"target\":\"Cart.after\"}]}");

        JsonData cart = DataManager.getInstance().getData("Cart");
        for (JsonData item : cart.getDataList("items")) {
            assertEquals("seen", item.getStringOrEmpty("state"));
        }
        // The index form is a path, not a key, so the cart has no literal "items[0]" key.
        assertEquals(false, cart.hasKey("items[0]"));
        // the SET after the loop runs once the last item is done
        assertEquals("seen", cart.getStringOrEmpty("after"));
    }

    @Test
    public void mapDataStoresTheItemUnderItsDottedContainer() {
        // The target is a template that expands Cart.items; the item is stored in container Names
        // under object "all".
        run("{\"cmd\":\"MAPDATA\",\"target\":\"|~ Cart.items ~|\",\"key\":\"name\",\"dataContainer\":\"Names.all\"}");

        // The stored object is found under the key's text "name", and its own name is tea, the
        // first item.
        assertEquals("tea", DataManager.getInstance().getData("Names").getObject("all").getObject("name").getStringOrEmpty("name"));
    }
}
