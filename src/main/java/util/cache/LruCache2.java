/*
 * Thin wrapper over a LinkedHashMap kept in access order that rejects null keys and values.
 */
package util.cache;

import java.util.LinkedHashMap;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class LruCache2 {
    private final LinkedHashMap map;

    public LruCache2(int initialCapacity, float loadFactor) {
        // The true flag orders entries by access, so get and put move a key to the end and
        // getEntries iterates from least to most recently used.
        this.map = new LinkedHashMap(initialCapacity, loadFactor, true);
    }

    public final Object get(Object key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.map.get(key);
    }

    public final Set getEntries() {
        // The entry set is a live view, so later changes to the cache show through it.
        Set entrySet = this.map.entrySet();
        Intrinsics.checkNotNullExpressionValue(entrySet, "map.entries");
        return entrySet;
    }

    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    public final Object put(Object key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        return this.map.put(key, value);
    }

    public final Object remove(Object key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.map.remove(key);
    }
}
