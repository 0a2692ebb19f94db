package ordering;

import java.util.Comparator;

import m8.t_2;

final class ReverseOrder implements Comparator<Comparable<? super Object>>
{
    public static final ReverseOrder INSTANCE;
    
    private ReverseOrder() {
    }
    
    public final Comparator<Comparable<? super Object>> reversed() {
        return NaturalOrder.INSTANCE;
    }
    
    public int compare(final Comparable<? super Object> a, final Comparable<? super Object> b) {
        t_2.f((Object)a, "a");
        t_2.f((Object)b, "b");
        // Arguments are swapped so b's natural order decides; when a is less than b the result is
        // positive.
        return b.compareTo(a);
    }
    
    static {
        INSTANCE = new ReverseOrder();
    }
}
