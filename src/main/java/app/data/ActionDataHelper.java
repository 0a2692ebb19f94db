/*
 * Parses and rewrites dotted path strings used by action data, and builds or edits JsonData maps
 * for lists, loop indexes and temporary data. All methods live on a stateless Companion singleton,
 * reached through the static fields instance and companion, which hold the same object. Source
 * strings of the form prefix.source|group_target are taken apart by separate extractors, each
 * returning an empty string when a separator is missing or a split gives other than two parts.
 * Loop counters are kept in a JsonData, with repeated names pushed down under "super." keys, and
 * "[.name]" in a path is resolved against an object stored under "loopIndexes". applyTempData
 * rewrites relative source, value and target entries in place and recurses through SWITCH cases.
 */
package app.data;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class ActionDataHelper {

    // Shared instance for convenience
    public final static Companion instance = new Companion(), companion = instance;

    public static final class Companion {

        /**
         * Private, so the only instance is the one created in the static fields above.
         */
        private Companion() {
        }

        /**
         * Builds a mapping for the list addressed by a path such as "list.info":
         * the list is stored under "list" and under its own key, the key itself under "key".
         */
        public final JsonData getDataAt(String path, JsonData data) {
            List<String> paths = StringsKt.split(path, new String[]{"."}, false, 0);
            if (paths.size() == 0) {
                return new JsonData();
            }
            // Everything after the first dot becomes the key: "list.info" gives "info", "list.a.b"
            // gives "a.b", and a path with no dot has indexOf -1, so the whole path is used.
            String listKey = path.substring(path.indexOf(".") + 1);
            JsonData mapping = new JsonData();
            List listData = data.getDataListByPath(listKey);
            mapping.putDataList("list", listData);
            mapping.putString("key", listKey);
            // The list is stored a second time under its own key, so a caller can reach it either
            // as "list" or by name.
            mapping.putDataList(listKey, listData);
            return mapping;
        }

        /**
         * Extract the target key from a source string.
         */
        public final String getSourcePath(String sourceTarget) {
            String result = "";
            String target = "";
            String sub;
            // A leading dot means there is no prefix; otherwise the first segment and its dot are
            // removed, so "src.a|b_.c" becomes "a|b_.c", and a string without a dot is left as it
            // is.
            if (StringsKt.startsWith(sourceTarget, ".", false)) {
                sub = sourceTarget.substring(1);
            } else {
                sub = StringsKt.replaceFirst(sourceTarget, ((List<String>) StringsKt.split(sourceTarget, new String[]{"."}, false, 0)).get(0) + ".", "", false);
            }
            // Only the part before the single underscore is kept, so "a|b_.c" gives "a|b"; without
            // an underscore result stays empty and "" is returned.
            if (StringsKt.contains(sub, "_", false)) {
                List<String> pp = StringsKt.split(sub, new String[]{"_"}, false, 0);
                if (pp.size() != 2) {
                    return "";
                }
                result = pp.get(0);
            }
            if (StringsKt.contains(result, "|", false)) {
                List<String> p = StringsKt.split(result, new String[]{"|"}, false, 0);
                if (p.size() != 2) {
                    return "";
                }
                // The part before the pipe is the target key, so "a|b" yields "a".
                target = p.get(0);
            }
            return target;
        }

        /**
         * Extract the source key from a source string.
         */
        public final String getGroupKey(String sourceTarget) {
            String result = "";
            String sourceKey = "";
            // Works like getSourcePath without stripping a prefix and returns the part after the
            // pipe: "a|b_.c" yields "b", and "src.a|b_.c" also yields "b" because the prefix stays
            // left of the pipe.
            if (StringsKt.contains(sourceTarget, "_", false)) {
                List<String> pp = StringsKt.split(sourceTarget, new String[]{"_"}, false, 0);
                if (pp.size() != 2) {
                    return "";
                }
                result = pp.get(0);
            }
            if (StringsKt.contains(result, "|", false)) {
                List<String> p = StringsKt.split(result, new String[]{"|"}, false, 0);
                if (p.size() != 2) {
                    return "";
                }
                sourceKey = p.get(1);
            }
            return sourceKey;
        }

        /**
         * Combine source keys from an ActionData element: each comma-separated source entry
         * is replaced by "source|key" using the key at the same position.
         */
        public final String resolveSource(JsonData actionData) {
            String source = actionData.getString("source");
            String key = actionData.getString("key");
            // Entries are paired by position and trimmed: source "a, b" with key "x,y" yields
            // "a|x,b|y". keyList.get(index) throws IndexOutOfBoundsException when key has fewer
            // entries than source; extra keys are ignored.
            List<String> valList = StringsKt.split(source, new String[]{","}, false, 0);
            List<String> keyList = StringsKt.split(key, new String[]{","}, false, 0);
            String typeKey = source;
            int index = 0;
            for (Object obj : valList) {
                int next = index + 1;
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
                String value = (String) obj;
                typeKey = (index == 0 ? "" : typeKey + ",") + StringsKt.trim(value).toString() + "|" + StringsKt.trim(keyList.get(index)).toString();
                index = next;
            }
            return typeKey;
        }

        /**
         * Extract the value key from a source string.
         */
        public final String getTargetPath(String sourceTarget) {
            String result = "";
            // Without an underscore the result is empty. The part after it is kept, and if it does
            // not start with a dot its first segment is cut off but the dot kept, so "a|b_src.c"
            // and "a|b_.c" both give ".c".
            if (StringsKt.contains(sourceTarget, "_", false)) {
                List<String> pp = StringsKt.split(sourceTarget, new String[]{"_"}, false, 0);
                if (pp.size() != 2) {
                    return "";
                }
                result = pp.get(1);
                if (!StringsKt.startsWith(result, ".", false)) {
                    result = result.substring(
                            StringsKt.split(result, new String[]{"."}, false, 0).get(0).length());
                }
            }
            return result;
        }

        /**
         * Stores a number under the phrase; an existing phrase moves its number to "super." + phrase.
         */
        public final JsonData addLoopIndex(JsonData type, String phrase, int num) {
            String key1 = phrase;
            // A repeated phrase pushes its old value one level down, and the recursive call does
            // the same for an existing "super." entry, so adding i=3 to {i:2, super.i:1} gives
            // {i:3, super.i:2, super.super.i:1}.
            if (type != null && type.hasKey(key1)) {
                int preNum = type.getIntOrDefault(key1, 0);
                addLoopIndex(type, "super." + key1, preNum);
                type.putInt(key1, num);
                return type;
            }
            JsonData mergedDataMap = type;
            // A null type starts a new JsonData, so this path never returns null.
            if (mergedDataMap == null) {
                mergedDataMap = new JsonData();
            }
            mergedDataMap.putInt(key1, num);
            return mergedDataMap;
        }

        /**
         * Overwrites the value without keeping the previous one under "super."; unlike
         * addLoopIndex, a null type is returned as null.
         */
        public final JsonData setLoopIndex(JsonData type, String phrase, int num) {
            String key1 = phrase;
            if (type != null) {
                type.putInt(key1, num);
            }
            return type;
        }

        /**
         * Resolves loop indexes in a path, replacing "[.name]" with the index stored under "loopIndexes".
         */
        public final String assignValue(String path, JsonData data) {
            String result = path;
            // Null data or a missing "loopIndexes" object leaves the path unchanged.
            JsonData loopIndexes = data != null ? data.getObject("loopIndexes") : null;
            Iterator<?> ite;
            if (loopIndexes != null) {
                ite = loopIndexes.keys();
                if (ite != null) {
                    while (ite.hasNext()) {
                        String key = (String) ite.next();
                        String index = loopIndexes.getString(key);
                        // With loopIndexes {i: 2}, "items[.i].name" becomes "items[2].name"; names
                        // not in the object stay as "[.name]".
                        result = StringsKt.replace(result, "[." + key + "]", "[" + index + "]", false);
                    }
                }
            }
            return result;
        }

        /**
         * Applies temporary data to action data.
         */
        public final void applyTempData(JsonData actionData, String source, Integer loopIndex, String loopCase, String tempDataKey) {
            // ループ中、case、condition内に存在するテンポラリデータを変換
            String replaceKeyHeader;
            // A loop index takes precedence over a case: index 3 gives "[3]", case "c" gives
            // ".c.", and neither gives an empty header.
            if (loopIndex != null) {
                replaceKeyHeader = "[" + loopIndex + "]";
            } else if (loopCase != null) {
                replaceKeyHeader = "." + loopCase + ".";
            } else {
                replaceKeyHeader = "";
            }
            List<String> dataKeyList = CollectionsKt.listOf(new String[]{"source", "value", "target"});
            Iterator<?> keys = actionData.keys();
            while (keys.hasNext()) {
                String k = (String) keys.next();
                if (dataKeyList.contains(k)) {
                    String prevDataValue = actionData.getString(k);
                    // Spaces are removed before matching, so " . " counts as "."; the stripped
                    // value is written back even when it ends up empty.
                    prevDataValue = StringsKt.replace(prevDataValue, " ", "", false);
                    if (prevDataValue.length() > 0) {
                        // A lone dot stands for the source itself: with source "list" it becomes
                        // "list[3]", "list.c" (the case header's trailing dot dropped) or "list".
                        if (Intrinsics.areEqual(prevDataValue, ".")) {
                            if (replaceKeyHeader.length() > 0 && StringsKt.last(replaceKeyHeader) == '.') {
                                prevDataValue = source + StringsKt.dropLast(replaceKeyHeader, 1);
                            } else {
                                prevDataValue = source + replaceKeyHeader;
                            }
                        }
                        // A leading dot marks a path relative to the source: ".name" becomes
                        // "list[3].name" or "list.c.name", reusing the case header's own dot
                        // instead of adding another.
                        if (prevDataValue.charAt(0) == '.') {
                            if (replaceKeyHeader.length() > 0 && StringsKt.last(replaceKeyHeader) == '.') {
                                prevDataValue = source + replaceKeyHeader + StringsKt.substringAfter(prevDataValue, '.', "");
                            } else {
                                prevDataValue = source + replaceKeyHeader + "." + StringsKt.substringAfter(prevDataValue, '.', "");
                            }
                        }
                        // The wrapped lone dot becomes the source expression inside the markers:
                        // "|~ list.c ~|" for a case header, otherwise "|~ (list[3]) ~|" with
                        // parentheses.
                        if (Intrinsics.areEqual(prevDataValue, "|~.~|")) {
                            if (replaceKeyHeader.length() > 0 && StringsKt.last(replaceKeyHeader) == '.') {
                                prevDataValue = "|~ " + source + StringsKt.dropLast(replaceKeyHeader, 1) + " ~|";
                            } else {
                                prevDataValue = "|~ (" + source + replaceKeyHeader + ") ~|";
                            }
                        }
                        // A wrapped relative path keeps its text after the first dot, closing
                        // marker included, so "|~.name ~|" becomes "|~ list[3].name ~|"; values
                        // rewritten by the previous step start with "|~ " and are not matched
                        // again.
                        if (StringsKt.startsWith(prevDataValue, "|~.", false)) {
                            if (replaceKeyHeader.length() > 0 && StringsKt.last(replaceKeyHeader) == '.') {
                                prevDataValue = "|~ " + source + replaceKeyHeader + StringsKt.substringAfter(prevDataValue, '.', "");
                            } else {
                                prevDataValue = "|~ " + source + replaceKeyHeader + "." + StringsKt.substringAfter(prevDataValue, '.', "");
                            }
                        }
                        // Each "#" is replaced with the temporary data key only after the relative
                        // forms have been expanded.
                        prevDataValue = StringsKt.replace(prevDataValue, "#", tempDataKey, false);
                    }
                    actionData.putString(k, prevDataValue);
                }
            }
            // Recorded on each processed action, including ones without any of the three rewritten
            // keys.
            actionData.putString("dmTempDataKey", tempDataKey);
            // A SWITCH command passes the temporary data on to the actions of every case
            if (StringsKt.equals(actionData.getString("cmd"), "SWITCH", true)) {
                for (Object c : actionData.getDataList("cases")) {
                    for (Object action : ((JsonData) c).getDataList("actions")) {
                        instance.applyTempData((JsonData) action, source, loopIndex, loopCase, tempDataKey);
                    }
                }
            }
        }
    }
}
