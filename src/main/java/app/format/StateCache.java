/*
 * Keeps one process-wide map from trigger names to state strings, matching triggers without regard
 * to case. Companion.getInstance always returns the same StateCache held by SingletonHolder. Both
 * put and get upper-case the trigger with Locale.ROOT, so the two agree on the key form.
 */
package app.format;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StateCache {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final StateCache getInstance() {
            return StateCache.SingletonHolder.INSTANCE.get();
        }
    }

    private static final class SingletonHolder {
        private static final StateCache STATE_CACHE = new StateCache();
        public static final SingletonHolder INSTANCE = new SingletonHolder();
        private SingletonHolder() {
        }

        public final StateCache get() {
            return STATE_CACHE;
        }
    }

    /**
     * LinkedHashMap keeps triggers in first-insertion order; putting an existing trigger replaces
     * its state without moving it.
     */
    private final Map entries = new LinkedHashMap();

    public final void put(String trigger, String state) {
        boolean upperCase;
        boolean hasMap;
        String key;
        Intrinsics.checkNotNullParameter(trigger, "trigger");
        String checkedKey = null;
        if (Integer.parseInt("0") != 0)
        {
            upperCase = false;
            hasMap = false;
        }
        else
        {
            // A null state is rejected here, before the map is touched.
            Intrinsics.checkNotNullParameter(state, "state");
            upperCase = true;
            hasMap = true;
        }
        Map map = hasMap ? this.entries : null;
        if (upperCase)
        {
            // Locale.ROOT keeps casing the same under every device locale, so put("Login", "A")
            // followed by get("LOGIN") returns "A".
            key = trigger.toUpperCase(Locale.ROOT);
            checkedKey = key;
        }
        else
        {
            key = null;
        }
        Intrinsics.checkNotNullExpressionValue(checkedKey, "this as java.lang.String).toUpperCase(Locale.ROOT)");
        // A trigger differing only in case replaces the earlier entry.
        map.put(key, state);
    }

    public final String get(String trigger) {
        boolean upperCase;
        String key;
        String checkedKey = null;
        Intrinsics.checkNotNullParameter(trigger, "trigger");
        boolean hasMap = false;
        if (Integer.parseInt("0") != 0)
        {
            upperCase = false;
            checkedKey = null;
        }
        else
        {
            hasMap = true;
            upperCase = true;
        }
        Map map = hasMap ? this.entries : null;
        if (upperCase)
        {
            key = trigger.toUpperCase(Locale.ROOT);
            checkedKey = key;
        }
        else
        {
            key = null;
        }
        Intrinsics.checkNotNullExpressionValue(checkedKey, "this as java.lang.String).toUpperCase(Locale.ROOT)");
        // Returns null for a trigger that was never put.
        return (String) map.get(key);
    }
}
