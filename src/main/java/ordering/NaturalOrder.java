/*
 * Singleton comparator that orders values by their own compareTo and rejects null arguments
 * through Kotlin's parameter checks. reversed hands back the ReverseOrder singleton rather than
 * wrapping this one.
 */
package ordering;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

final class NaturalOrder implements Comparator<Comparable<? super Object>>
{
    public static final NaturalOrder INSTANCE;
    
    private NaturalOrder() {
    }
    
    public final Comparator<Comparable<? super Object>> reversed() {
        return ReverseOrder.INSTANCE;
    }
    
    public int compare(final Comparable<? super Object> a, final Comparable<? super Object> b) {
        Intrinsics.checkNotNullParameter((Object)a, "a");
        Intrinsics.checkNotNullParameter((Object)b, "b");
        return a.compareTo(b);
    }
    
    static {
        INSTANCE = new NaturalOrder();
    }
}
