/*
 * Checks that the natural-order and reverse-order singletons sort strings in opposite directions.
 * It also checks that reversed() on each returns the other instance itself, which assertSame
 * compares by identity.
 */
package ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OrderTest {
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void naturalAndReverseOrderSortOppositeWaysAndReverseEachOther() {
        // The raw list and the casts let the singletons go to List.sort whatever their declared
        // type. The unchecked warnings this raises are suppressed above.
        List words = new ArrayList(Arrays.asList("pear", "apple", "fig"));
        words.sort((java.util.Comparator) NaturalOrder.INSTANCE);
        assertEquals(Arrays.asList("apple", "fig", "pear"), words);
        // The already-sorted list is reused, so this sort must turn ascending order fully around.
        words.sort((java.util.Comparator) ReverseOrder.INSTANCE);
        assertEquals(Arrays.asList("pear", "fig", "apple"), words);
        assertSame(ReverseOrder.INSTANCE, NaturalOrder.INSTANCE.reversed());
        assertSame(NaturalOrder.INSTANCE, ReverseOrder.INSTANCE.reversed());
    }
}
