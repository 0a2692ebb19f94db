/*
 * Holds two independent in-memory LRU caches behind one process-wide instance that is reached
 * through Companion.getInstance(). The type string "page" selects one cache and "session" selects
 * the other. Every public operation routes on that string with an exact, case-sensitive match. Any
 * other string makes put, resize and evictByType do nothing and makes getCached return null. Both
 * caches start with a limit of 1024, counted as one per entry because no size function is
 * supplied, and they drop least-recently-used entries once full.
 */
package app.data;

import android.util.LruCache;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DualCache {
    /**
     * The static getInstance and Companion.getInstance both return the same DualCache, which
     * InstanceHolder creates.
     */
    public static final Companion Companion = new Companion(null);

    public static DualCache getInstance() { return Companion.getInstance(); }

    private final LruCache<String, Object> pageCache;

    private final LruCache<String, Object> sessionCache;

    private final int capacity;

    public DualCache() {
        int initialSize = 1024;
        this.capacity = initialSize;
        this.pageCache = new LruCache<>(initialSize);
        this.sessionCache = new LruCache<>(initialSize);
    }


    /**
     * The holder's static field is built when this class is first loaded, on the first getInstance
     * call, so creation is lazy and JVM class initialization ensures it happens once even if the
     * first calls are concurrent.
     */
    private static final class InstanceHolder {
        private static final DualCache instance = new DualCache();

        public static final InstanceHolder INSTANCE = new InstanceHolder();

        public final DualCache get() {
            return instance;
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public final DualCache getInstance() {
            return InstanceHolder.INSTANCE.get();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Empties only the chosen cache and leaves the other one as it is.
     */
    public final void evictByType(String cacheType) {
        Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        if (Intrinsics.areEqual(cacheType, "page")) {
            this.pageCache.evictAll();
        } else if (Intrinsics.areEqual(cacheType, "session")) {
            this.sessionCache.evictAll();
        }
    }

    /**
     * Empties both caches; clear() delegates here.
     */
    public final void evictAll() {
        this.pageCache.evictAll();
        this.sessionCache.evictAll();
    }

    /* Returns null for an unknown cache type or while the chosen cache is empty. */
    public final Object getCached(String cacheType, String key) {
        Object result = null;
        boolean hasEntries = false;
        Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        if (Integer.parseInt("0") == 0) {
            Intrinsics.checkNotNullParameter(key, "key");
        }
        if (Intrinsics.areEqual(cacheType, "page")) {
            // An empty cache is not queried, so a null result can mean an empty cache or a missing
            // key; a hit marks that entry as most recently used.
            if (this.pageCache.size() > 0) {
                hasEntries = true;
            }
            if (hasEntries) {
                result = this.pageCache.get(key);
            } else if (!hasEntries) {
            } else {
                throw new NoWhenBranchMatchedException();
            }
        } else if (Intrinsics.areEqual(cacheType, "session")) {
            if (this.sessionCache.size() > 0) {
                hasEntries = true;
            }
            if (hasEntries) {
                result = this.sessionCache.get(key);
            } else if (!hasEntries) {
            } else {
                throw new NoWhenBranchMatchedException();
            }
        }
        return result;
    }

    /**
     * LruCache.put throws NullPointerException for a null key or value; putting an existing key
     * replaces its value and counts as a recent use.
     */
    public final void put(String cacheType, String key, Object value) {
        if (Integer.parseInt("0") != 0) {
            Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        } else {
            Intrinsics.checkNotNullParameter(cacheType, "cacheType");
            Intrinsics.checkNotNullParameter(key, "key");
        }
        Intrinsics.checkNotNullParameter(value, "value");
        if (Intrinsics.areEqual(cacheType, "page")) {
            this.pageCache.put(key, value);
        } else if (Intrinsics.areEqual(cacheType, "session")) {
            this.sessionCache.put(key, value);
        }
    }

    /**
     * LruCache.resize throws IllegalArgumentException when maxSize is 0 or less; shrinking below
     * the current entry count evicts least-recently-used entries at once.
     */
    public final void resize(String cacheType, int maxSize) {
        Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        if (Intrinsics.areEqual(cacheType, "page")) {
            this.pageCache.resize(maxSize);
        } else if (Intrinsics.areEqual(cacheType, "session")) {
            this.sessionCache.resize(maxSize);
        }
    }

    public final void clear() {
        evictAll();
    }
}
