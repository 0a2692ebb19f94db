/*
 * Singleton comparator with the order opposite to NaturalOrder. reversed returns NaturalOrder's
 * singleton.
 */
package ordering;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

final class ReverseOrder implements Comparator<Comparable<? super Object>>
{
    public static final ReverseOrder INSTANCE;
    
    private ReverseOrder() {
    }
    
    public final Comparator<Comparable<? super Object>> reversed() {
        return NaturalOrder.INSTANCE;
    }
    
    public int compare(final Comparable<? super Object> a, final Comparable<? super Object> b) {
        Intrinsics.checkNotNullParameter((Object)a, "a");
        Intrinsics.checkNotNullParameter((Object)b, "b");
        // Swapping the operands reverses the order without negating the result, so a compareTo
        // result of Integer.MIN_VALUE never has to be negated.
        return b.compareTo(a);
    }
    
    static {
        INSTANCE = new ReverseOrder();
    }
}
