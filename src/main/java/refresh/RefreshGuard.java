package refresh;

/**
 * Guards the member token refresh: while one refresh runs, other callers take its result instead
 * of starting another.
 */
public final class RefreshGuard {
    private static volatile boolean active;
    private static volatile Boolean result;

    private RefreshGuard() {
    }

    public static boolean isActive() {
        return active;
    }

    public static Object getResult() {
        return result;
    }
}
