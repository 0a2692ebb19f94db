/*
 * Tracks which page to fetch next for each kind of paged request and writes the PageNumber and
 * PageSize fields into the request data. A request is identified by its actionName joined with
 * DataLoader's data-manager key, upper-cased with Locale.ROOT. All state lives in one static map
 * that every instance shares. Callers run applyPaging before a load and storePageNumber with the
 * response afterwards, which records either the page just fetched or -1 for the end.
 * removePageNumber, clear and init reset that state, so the next applyPaging starts again at page
 * 1.
 */
package app.data;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PageTracker {

    private static Context appContext;
    public static final Companion Companion = new Companion(null);

    /* Last page number per upper-cased request key; -1 means no further pages. */
    private static final HashMap<String, Integer> pageNumbers = new HashMap<>();

    private static final class InstanceHolder {

        public static final InstanceHolder INSTANCE = new InstanceHolder();

        private static final PageTracker instance = new PageTracker();

        public final PageTracker get() {
            return instance;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final PageTracker getInstance() {
            return InstanceHolder.INSTANCE.get();
        }
    }

    /**
     * Example: actionName "getOrders" with data-manager key "X" yields "getOrders-X".
     */
    private final String buildKey(JsonData jsonData) {
        String actionName = jsonData.getStringOrEmpty("actionName");
        int step;
        DataLoader dataLoader;
        // Integer.parseInt("0") is 0, so the else branch runs and sets step to 14, which makes the
        // return expression call getDataManagerKey.
        if (Integer.parseInt("0") != 0) {
            step = 15;
            actionName = null;
            dataLoader = null;
        } else {
            dataLoader = DataLoader.Companion.getInstance();
            step = 14;
        }
        return actionName + "-" + (step != 0 ? dataLoader.getDataManagerKey(jsonData) : null);
    }

    public final void clear() {
        pageNumbers.clear();
    }

    /**
     * Dropping the entry makes the next applyPaging for this request treat it as unseen and ask
     * for page 1.
     */
    public final void removePageNumber(JsonData loadData) {
        String key;
        String upperKey;
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        if (Integer.parseInt("0") != 0) {
            key = null;
        } else {
            key = buildKey(loadData);
        }
        Intrinsics.checkNotNullExpressionValue(Locale.ROOT, "ROOT");
        // Upper-casing with Locale.ROOT keeps keys identical across device locales, so a lookup
        // matches the key that storePageNumber wrote.
        upperKey = key.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperKey, "this as java.lang.String).toUpperCase(locale)");
        pageNumbers.remove(upperKey);
    }

    public final JsonData applyPaging(JsonData loadData) {
        int pageNumber;
        String key;
        int step;
        String upperKey;
        String storedKey;
        Object storedValue;
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        if (Integer.parseInt("0") != 0) {
            key = null;
            pageNumber = 1;
            step = 12;
        } else {
            key = buildKey(loadData);
            pageNumber = 0;
            step = 5;
        }
        if (step != 0) {
            Intrinsics.checkNotNullExpressionValue(Locale.ROOT, "ROOT");
            upperKey = key.toUpperCase(Locale.ROOT);
        } else {
            upperKey = null;
        }
        Intrinsics.checkNotNullExpressionValue(upperKey, "this as java.lang.String).toUpperCase(locale)");
        // With no stored entry, pageNumber stays 0; otherwise the stored value replaces it.
        if (pageNumbers.containsKey(upperKey)) {
            int keyStep = Integer.parseInt("0") != 0 ? 10 : 13;
            if (keyStep != 0) {
                Intrinsics.checkNotNullExpressionValue(Locale.ROOT, "ROOT");
                storedKey = key.toUpperCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(storedKey, "this as java.lang.String).toUpperCase(locale)");
                storedValue = pageNumbers.get(storedKey);
            } else {
                storedValue = null;
            }
            Intrinsics.checkNotNull(storedValue);
            pageNumber = ((Number) storedValue).intValue();
        }
        // The stored value is the last page fetched, so it advances by one: unseen 0 becomes 1 and
        // stored 2 becomes 3, while -1 (no more pages) is written through unchanged as the
        // PageNumber.
        if (pageNumber != -1) {
            pageNumber++;
        }
        // loadData is changed in place and also returned; storePageNumber later reads this
        // PageNumber back from the same object.
        loadData.put("PageNumber", pageNumber);
        // Every request asks for 20 records per page.
        loadData.put("PageSize", 20);
        return loadData;
    }

    /**
     * Keeps the context in a static field and wipes all stored page numbers.
     */
    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        appContext = context;
        clear();
    }

    public final void storePageNumber(JsonData loadData, JsonData currentData) {
        String key;
        String upperKey;
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        Intrinsics.checkNotNullParameter(currentData, "currentData");
        int step = Integer.parseInt("0") != 0 ? 7 : 0;
        Map map = null;
        if (step != 0) {
            key = null;
        } else {
            key = buildKey(loadData);
        }
        if (Integer.parseInt("0") != 0) {
            upperKey = null;
        } else {
            map = pageNumbers;
            Intrinsics.checkNotNullExpressionValue(Locale.ROOT, "ROOT");
            upperKey = key.toUpperCase(Locale.ROOT);
        }
        Intrinsics.checkNotNullExpressionValue(upperKey, "this as java.lang.String).toUpperCase(locale)");
        // The end marker is written first, so a response that lacks moreRecordsAvailable or has it
        // false leaves the request marked as finished.
        map.put(upperKey, -1);
        if (currentData.has("moreRecordsAvailable") && currentData.getBoolean("moreRecordsAvailable")) {
            HashMap<String, Integer> map2 = pageNumbers;
            if (Integer.parseInt("0") == 0) {
                Intrinsics.checkNotNullExpressionValue(Locale.ROOT, "ROOT");
            }
            String nextKey = key.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(nextKey, "this as java.lang.String).toUpperCase(locale)");
            // Records the page just loaded, taken from the PageNumber that applyPaging wrote into
            // loadData and defaulting to 1; after page 2 with more records, the next applyPaging
            // asks for page 3.
            map2.put(nextKey, Integer.valueOf(loadData.getIntOrDefault("PageNumber", 1)));
        }
    }
}
