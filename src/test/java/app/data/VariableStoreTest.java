/*
 * Tests VariableStore's selected index for a list: set and moved by applyUpdate, kept in bounds,
 * and used when paths name [selected] or ${selected}. Temporary indexes set by setTemp insert an
 * index after a matching path segment until removeTemp drops them.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VariableStoreTest {

    private final VariableStore store = VariableStore.getInstance();

    @Test
    public void selectionMovesWithinTheListAndPathsFollowIt() {
        DataManager.getInstance().putNoPersist("ListC", new JsonData("{\"items\":[{\"n\":\"a\"},{\"n\":\"b\"},{\"n\":\"c\"}]}"));

        // Set to 1, then moved up by 1 to 2, still inside the three items 0 to 2.
        assertTrue(store.applyUpdate("set", "1", "ListC.items"));
        assertTrue(store.applyUpdate("increment", "1", "ListC.items"));
        assertEquals("2", store.formatValue("ListC.items[selected]"));
        assertEquals("c", DataManager.getInstance().getValue("ListC.items[selected].n"));
        // The ${selected} segment becomes an index on the list segment before it.
        assertEquals("ListC.items[2].n", store.expandSelected("ListC.items.${selected}.n"));
        assertEquals("c", DataManager.getInstance().getValue("ListC.items.${selected}.n"));
    }

    @Test
    public void outOfRangeOrNonNumericUpdatesKeepTheSelection() {
        DataManager.getInstance().putNoPersist("ListD", new JsonData("{\"items\":[{\"n\":\"a\"},{\"n\":\"b\"}]}"));
        assertTrue(store.applyUpdate("set", "1", "ListD.items"));

        // Each update returns false and leaves the index at 1: 1 + 1 = 2 is past ListD's last
        // index 1, 1 − 2 = −1 is below 0, "one" is not a number, and EmptyC has no such list.
        assertFalse(store.applyUpdate("increment", "1", "ListD.items"));
        assertFalse(store.applyUpdate("decrement", "2", "ListD.items"));
        assertFalse(store.applyUpdate("set", "one", "ListD.items"));
        assertFalse(store.applyUpdate("set", "0", "EmptyC.items"));
        assertEquals("1", store.formatValue("ListD.items[selected]"));
    }

    @Test
    public void tempIndexesResolvePathSegments() {
        // Index 3 for any path segment named "rows".
        store.setTemp("rows", 3);

        assertEquals("page.rows[3].cell", store.resolvePath("page.rows.cell"));
        // resolveSelected does not apply temporary indexes, so the path stays as it is.
        assertEquals("page.rows", store.resolveSelected("page.rows"));
        store.removeTemp("rows");
        assertEquals("page.rows.cell", store.resolvePath("page.rows.cell"));
    }
}
