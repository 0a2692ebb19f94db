package app.resources;

/**
 * Holds a raw Android resource id.
 */
public abstract class ResourceIds {
    /**
     * Compile-time constant, so callers inline it; changing it requires recompiling them.
     */
    public static final int resourceId = 2131296893;
}
