/*
 * Keeps list-selection indexes keyed by path strings and rewrites dotted paths into indexed form.
 * Temporary indexes (tempValues) and selected indexes (values) are static maps shared by every
 * caller, while listeners live on the single instance from getInstance. formatTempValue indexes
 * path segments, for example items.name becomes items[2].name. expandSelected replaces ${selected}
 * placeholders using values entries keyed prefix[selected]. applyUpdate computes a new selection
 * through applyOperation and stores it with parseAndStore, which notifies listeners.
 */
package app.data;

import android.text.TextUtils;

import app.format.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Get temp values
 * Put temp values
 */
public class VariableStore {
    private static final String LOG_TAG = "b";

    /**
     * The holder class is initialised on the first call, so the single instance is created lazily
     * by JVM class initialisation.
     */
    public static VariableStore getInstance() {
        return VariableStore.Holder.instance;
    }

    private abstract static class Holder {
        public static final VariableStore instance = new VariableStore();
    }

    /**
     * Maps a segment name to an Integer index; only setTemp writes it.
     */
    private static Map tempValues = new HashMap<>();
    /**
     * Keys such as "list[selected]" map to Integer indexes; formatValue casts each stored value to
     * Integer.
     */
    public static Map values = new HashMap<>();

    private static Map pendingValues = new HashMap<>();
    private Stack listeners = new Stack();

    /**
     * Clears the temporary and pending maps but removes only the most recently added listener, so
     * nested addListener and restore pairs unwind in order.
     */
    public void restore() {
        tempValues.clear();
        pendingValues.clear();
        if (listeners.size() > 0) {
            listeners.pop();
        }
    }

    public void removeTemp(String var) {
        tempValues.remove(var);
    }

    public void clearTemp() {
        tempValues.clear();
    }

    public void remove(String val) {
        if (!TextUtils.isEmpty(val)) {
            values.remove(val);
            notifyValueRemoved(val);
        }
    }

    /**
     * Matches by substring: "list" removes both "list[selected]" and "playlist[selected]".
     * Removing through the iterator avoids a ConcurrentModificationException, and each removal
     * notifies listeners with val rather than the removed key.
     */
    public void removeMatching(String val) {
        if (!TextUtils.isEmpty(val)) {
            Iterator iterator = values.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                String key = (String) entry.getKey();
                if (key.contains(val)) {
                    iterator.remove();
                    notifyValueRemoved(val);
                }
            }

        }

    }

    /**
     * With tempValues {items=2}, "items.name" becomes "items[2].name". A segment followed by a
     * ${selected} segment stays raw, so "items.${selected}" is returned unchanged for
     * expandSelected to resolve. A null or empty path gives "".
     */
    public String resolvePath(String path) {
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(path)) {
            String[] parts = path.split("\\.");

            for(int i = 0; i < parts.length; ++i) {
                String current = formatTempValue(parts[i]);
                if (i + 1 < parts.length && parts[i + 1].contains("${selected}")) {
                    current = parts[i];
                }

                stringBuilder.append(current);
                if (i != parts.length - 1) {
                    stringBuilder.append(".");
                }
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Works like resolvePath except that the last segment is never indexed. With {items=2,
     * name=0}, "items.name" gives "items[2].name".
     */
    public String resolveSelected(String path) {
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(path)) {
            String[] parts = path.split("\\.");

            for(int i = 0; i < parts.length; ++i) {
                String current = formatTempValue(parts[i]);
                if (!(i + 1 >= parts.length) && parts[i + 1].contains("${selected}")) {
                    current = parts[i];
                }

                // The last segment is always kept as it is
                String segment = parts[i];
                if (i != parts.length - 1) {
                    segment = current;
                }

                stringBuilder.append(segment);
                if (i != parts.length - 1) {
                    stringBuilder.append(".");
                }
            }
        }

        return stringBuilder.toString();
    }

    /**
     * str must contain ${selected} with at least one character before it, otherwise substring
     * throws; that preceding character is dropped from the prefix. "list.${selected}.title" with
     * values {list[selected]=3} gives "list[3].title", and without that entry the result is "".
     */
    public String expandSelected(String str) {
        String result = "";
        int index = str.indexOf("${selected}");
        String prefix = str.substring(0, index - 1);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(prefix);
        stringBuilder.append("[selected]");
        String key = stringBuilder.toString();
        if (values.containsKey(key)) {
            stringBuilder = new StringBuilder();
            stringBuilder.append(prefix);
            stringBuilder.append(".${selected}");
            String target = stringBuilder.toString();
            stringBuilder = new StringBuilder();
            stringBuilder.append(prefix);
            stringBuilder.append("[");
            stringBuilder.append(values.get(key));
            stringBuilder.append("]");
            result = stringBuilder.toString();
            result = str.replace(target, result);
        }

        return result;
    }

    public String formatTempValue(String str) {
        if (tempValues.containsKey(str)) {
            int index = (Integer)tempValues.get(str);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(str);
            stringBuilder.append("[");
            stringBuilder.append(index);
            stringBuilder.append("]");
            str = stringBuilder.toString();
        }

        return str;
    }

    /**
     * Returns the index as a decimal string, or "" when the key is absent; applyOperation treats
     * "" as no current selection.
     */
    public String formatValue(String str) {
        if (values.containsKey(str)) {
            int index = (Integer)values.get(str);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("");
            stringBuilder.append(index);
            return stringBuilder.toString();
        }

        return "";
    }

    public void checkEmpty() {
        listeners.empty();
    }

    public void notifyCleared(String str) {
        this.notifyTempCleared(str);
    }

    /**
     * Calls onFailed on each non-null listener, in stack order from the oldest.
     */
    public void notifyTempCleared(String str) {
        Iterator iterator = listeners.iterator();

        while(iterator.hasNext()) {
            ContentCallback contentCallback = (ContentCallback)iterator.next();
            if (contentCallback != null) {
                contentCallback.onFailed(str);
            }
        }

    }

    /**
     * Calls onReady with the key on each non-null listener; both removals and parseAndStore use
     * it.
     */
    public void notifyValueRemoved(String str) {
        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {
            ContentCallback contentCallback = (ContentCallback) iterator.next();
            if (contentCallback != null) {
                contentCallback.onReady(str);
            }
        }
    }

    public void addListener(ContentCallback contentCallback) {
        listeners.add(contentCallback);
    }

    public void setTemp(String str,int index) {
        if (tempValues.containsKey(str)) {
            tempValues.remove(str);
        }

        tempValues.put(str,index);
    }

    /**
     * Returns true only when a non-negative index is stored. A null operation, an empty key or
     * value, a non-numeric value, or an out-of-range result returns false and leaves values
     * unchanged.
     */
    public boolean applyUpdate(String operation, String value, String key) {
        if (operation != null && !key.isEmpty() && !value.isEmpty()) {
            int val;
            try {
                val = this.applyOperation(operation, Integer.parseInt(value), key);
            } catch (NumberFormatException e) {
                Logger.warning(LOG_TAG, "Value " + value + " is not a valid number!");
                return false;
            }

            if (val >= 0) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(key);
                stringBuilder.append("[selected]:");
                stringBuilder.append(val);
                this.parseAndStore(stringBuilder.toString());
                return true;
            }
        }

        return false;
    }

    /**
     * Example: the list has 5 items and list[selected] is 3. "increment" by 1 gives 4, "increment"
     * by 2 gives 5, which is at least 5 and so -1, and "decrement" by 1 gives 2.
     */
    private int applyOperation(String operation, int matchVariable, String path) {
        int length = DataManager.getInstance().getList(path).size();
        // A missing or empty list at path always yields -1.
        if (length == 0) {
            return -1;
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(path);
            stringBuilder.append("[selected]");
            String location = this.formatValue(stringBuilder.toString());
            if (location.isEmpty()) {
                // With no current selection the operation is ignored and the given value is used
                // directly if it is below length.
                return length <= matchVariable ? -1 : matchVariable;
            } else {
                int selectedVal = Integer.parseInt(location);
                String value = operation;
                int operationType = -1;
                // The hash-then-equals pair matches operation names: increment gives 1, set gives
                // 2, decrement gives 0, and any other name falls to -1.
                switch(value.hashCode()) {
                    case -1339651217:
                        if (value.equals("increment")) {
                            operationType = 1;
                        }
                        break;
                    case 113762:
                        if (value.equals("set")) {
                            operationType = 2;
                        }
                        break;
                    case 602262675:
                        if (value.equals("decrement")) {
                            operationType = 0;
                        }
                }

                switch(operationType) {
                    case 0:
                        matchVariable = selectedVal - matchVariable;
                        break;
                    case 1:
                        matchVariable += selectedVal;
                        break;
                    case 2:
                        // "set" keeps the given value
                        break;
                    default:
                        matchVariable = -1;
                }

                // Only the upper bound is checked here; a negative result from decrement is
                // rejected by applyUpdate.
                if (matchVariable >= length) {
                    matchVariable = -1;
                }

                return matchVariable;
            }
        }
    }

    /**
     * Expects "key:number"; "list[selected]:4" stores list[selected]=4 and notifies listeners with
     * that key. A key equal to "messages" in any case is stored without notification, and a
     * non-numeric number part makes parseInt throw.
     */
    public void parseAndStore(String str) {
        if (!TextUtils.isEmpty(str)) {
            String[] parts = str.split(":");
            values.put(parts[0], Integer.parseInt(parts[1]));
            if (!TextUtils.isEmpty(parts[0]) && !parts[0].equalsIgnoreCase("messages")) {
                notifyValueRemoved(parts[0]);
            }
        }

    }
}
