/*
 * Covers JsonData's path reads and writes: dotted and indexed paths, an index taken from
 * VariableStore, a list replaced in place, objects created on write, and merging.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonDataTest {

    /**
     * A one-key item, {"id": id}, for list replacement.
     */
    private static JsonData item(String id) {
        JsonData item = new JsonData();
        item.putString("id", id);
        return item;
    }

    @Test
    public void dottedAndIndexedPathsReadNestedValues() {
        JsonData data = new JsonData("{\"offers\":{\"items\":[{\"name\":\"a\"},{\"name\":\"b\",\"tags\":[\"p\",\"q\"]}],\"tags\":[\"x\",\"y\"]}}");

        // The container name in front is skipped, as DataManager.getValue passes it on.
        assertEquals("b", data.getStringValue("OffersData.offers.items[1].name"));
        // An index into an array of plain strings returns that string.
        assertEquals("y", data.getStringValue("offers.tags[1]"));
        // An array path without an index gives the array's size as text.
        assertEquals("2", data.getStringValue("offers.items"));
        // A missing key reads as an empty string, not null.
        assertEquals("", data.getStringValue("offers.missing"));
        // an array after an indexed node comes back whole
        assertEquals("[\"p\",\"q\"]", data.getRawValue("offers.items[1].tags"));
    }

    @Test
    public void selectedIndexInAPathComesFromVariableStore() {
        JsonData data = new JsonData("{\"items\":[{\"name\":\"a\"},{\"name\":\"b\"}]}");
        // The text before the colon is stored as the key and 1 as the index, so "[selected]" in a
        // path resolves to [1].
        VariableStore.getInstance().parseAndStore("items[selected]:1");

        assertEquals("b", data.getStringValue("items[selected].name"));
        VariableStore.getInstance().remove("items[selected]");
        // With the key removed, the path no longer resolves and the read is empty.
        assertEquals("", data.getStringValue("items[selected].name"));
    }

    @Test
    public void setListAtPathReplacesANestedListInPlace() {
        JsonData data = new JsonData("{\"offers\":{\"items\":[{\"id\":\"old\"}]},\"top\":1}");

        // The leading container name is skipped as on reads, so the list goes to offers.items.
        data.setListAtPath("OffersData.offers.items", Arrays.asList(item("n1"), item("n2")));

        assertEquals("n2", data.getStringValue("offers.items[1].id"));
        // No top-level items key is created by the write.
        assertEquals("", data.getStringValue("items"));
        assertEquals(2, data.getObject("offers").getDataList("items").size());
    }

    @Test
    public void pathWritesCreateMissingObjectsAndMergeJoinsObjects() {
        JsonData data = new JsonData();
        // The missing profile and address objects are created on the way to city.
        data.putStringByPath("profile.address.city", "Oslo");
        JsonData other = new JsonData("{\"profile\":{\"name\":\"Kim\"}}");

        // The merge joins the two profile objects instead of one replacing the other, so city and
        // name both remain.
        data.mergeFrom(other);

        assertEquals("Oslo", data.getStringValue("profile.address.city"));
        assertEquals("Kim", data.getStringValue("profile.name"));
    }
}
