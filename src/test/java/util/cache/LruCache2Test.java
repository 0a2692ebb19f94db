/*
 * Tests two helpers. A read in LruCache2 moves its entry to the most-recent end of the iteration
 * order. binarySearchInt returns either the found index or the bitwise complement of the insertion
 * point.
 */
package util.cache;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LruCache2Test {
    @Test
    public void readsMoveEntriesToTheRecentEnd() {
        LruCache2 cache = new LruCache2(4, 0.75f);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        // The read adds nothing but reorders: a, inserted first, is expected last.
        cache.get("a");
        List<Object> order = new ArrayList<>();
        for (Object entry : cache.getEntries()) {
            order.add(((Map.Entry) entry).getKey());
        }
        assertEquals(List.of("b", "c", "a"), order);
    }

    @Test
    public void binarySearchGivesTheInsertionPointOfAMissingValue() {
        int[] sorted = {2, 5, 9};
        // 5 sits at index 1 of {2, 5, 9}, while 6 is absent and belongs before 9 at index 2. That
        // gives ~2, which is -3.
        assertEquals(1, ArrayUtilsKt.binarySearchInt(sorted, 3, 5));
        assertEquals(~2, ArrayUtilsKt.binarySearchInt(sorted, 3, 6));
    }
}
