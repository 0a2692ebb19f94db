/*
 * Runs the data-manipulation commands of an ActionDispatcher: filtering, sorting and grouping
 * lists, looping child actions over a list or object, assigning or removing values, and fanning
 * requests out onto threads. The static methods of ActionRunner each forward to the one
 * ActionBatchMultiKey instance. Most commands read "source", "target" and similar strings from the
 * action's data, write results through JsonData path helpers or DataManager, set the action status
 * to "success" and return resultData unchanged. groupByKeys builds a stack of source_target pairs
 * that groupStack consumes recursively, calling groupSourceTarget at each level. runLoop,
 * prefixSyncActions and runRequests start child dispatchers that share data through DataManager
 * entries named by "dmTempDataKey".
 */
package app.data;

import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.quaridor.ccmd.ui.ActionDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import app.datepicker.ViewUtils2;

public abstract class ActionRunner {
    /**
     * The single shared implementation; its private constructor means every static call below goes
     * through this object.
     */
    public static final ActionBatchMultiKey instance = new ActionBatchMultiKey();

    public static final JsonData mapConditions(ActionDispatcher action, JsonData resultData) {
        return instance.mapConditions(action, resultData);
    }

    public static final JsonData buildKeyedList(ActionDispatcher action, JsonData resultData) {
        return instance.buildKeyedList(action, resultData);
    }

    /**
     * The instance method receives only the action data and never touches the action, so the
     * status is set here; unlike the other wrappers this returns the grouped data rather than
     * resultData.
     */
    public static final JsonData groupByKeys(ActionDispatcher action, JsonData resultData) {
        JsonData grouped = instance.groupByKeys(action.getActionData(), resultData);
        action.setStatus("success");
        return grouped;
    }

    public static final JsonData runLoop(ActionDispatcher action, JsonData data, JsonData resultData) {
        return instance.runLoop(action, data, resultData);
    }

    public static final JsonData prefixSyncActions(ActionDispatcher action, JsonData resultData) {
        return instance.prefixSyncActions(action, resultData);
    }

    public static final JsonData removeValue(ActionDispatcher action, JsonData data, JsonData resultData) {
        return instance.removeValue(action, data, resultData);
    }

    public static final JsonData assignValue(ActionDispatcher action, JsonData data, JsonData resultData) {
        return instance.assignValue(action, data, resultData);
    }

    public static final JsonData sortData(ActionDispatcher action, JsonData resultData) {
        return instance.sortData(action, resultData);
    }

    /**
     * Blocks the calling thread until every request named requestName has finished on its worker
     * thread.
     */
    public static final void runRequests(String requestName, JsonData data) {
        instance.runRequests(requestName, data);
    }

    public static final class ActionBatchMultiKey {
        private ActionBatchMultiKey() {
        }

        /**
         * Filters the list found at "source" with the "conditions" string and writes the result at
         * "target"; if either conditions or source is empty nothing is written, yet the action
         * still reports success.
         */
        public final JsonData mapConditions(ActionDispatcher action, JsonData resultData) {
            String conditions = action.getActionData().getString("conditions");
            String source = action.getActionData().getString("source");
            String target = action.getActionData().getString("target");
            if (conditions.length() > 0 && source.length() > 0) {
                List<JsonData> sourceList = AppDataLoader.Companion.getDataListByPath(source);
                JsonData.putListAtPath(target, new DataList(sourceList).filter(conditions));
            }
            action.setStatus("success");
            return resultData;
        }

        /**
         * Emits one entry per distinct key value, each holding "value", "items" and "key".
         * Example: key ".type" over items typed a, b, a becomes "type", the list is sorted to a,
         * a, b and two entries come out, {value a, 2 items} and {value b, 1 item}, in the map's
         * key order.
         */
        public final JsonData buildKeyedList(ActionDispatcher action, JsonData resultData) {
            String key = action.getActionData().getString("key");
            String source = action.getActionData().getString("source");
            String target = action.getActionData().getString("target");
            if (key.length() > 0 && source.length() > 0) {
                // A leading '.' is allowed in the key and dropped, so ".type" and "type" behave
                // the same.
                if (key.charAt(0) == '.') {
                    key = key.substring(1);
                }
                List<JsonData> groups = new ArrayList<>();
                DataList sourceList = new DataList(AppDataLoader.Companion.getDataListByPath(source));
                List<JsonData> sorted;
                if (key.contains(",")) {
                    String[] sortKeys = StringsKt.split(key, new String[] {","}, false, 0).toArray(new String[0]);
                    sorted = sourceList.sortByKeys(sortKeys, true);
                } else {
                    sorted = sourceList.sortBy(key, true).getDataList();
                }
                Map<String, List<JsonData>> grouped = new DataList(sorted).groupBy(key);
                for (String value : grouped.keySet()) {
                    JsonData group = new JsonData();
                    group.putString("value", value);
                    group.putDataList("items", grouped.get(value));
                    group.putString("key", key);
                    groups.add(group);
                }
                JsonData.putListAtPath(target, groups);
            }
            action.setStatus("success");
            return resultData;
        }

        /**
         * Turns comma-separated source and target lists into paired "source_target" entries. Both
         * strings must contain a comma for pairing; if only one does, each whole string forms a
         * single entry. Unequal counts return an empty JsonData without grouping anything.
         * Example: source "a.x, a.y" and target "t1, t2" push "a.y_t2" then "a.x_t1", so "a.x_t1"
         * is popped first.
         */
        public final JsonData groupByKeys(JsonData actionData, JsonData resultData) {
            // Each stack entry is "source_target"; the first pair ends up on top.
            Stack<String> stack = new Stack<>();
            String source = ActionDataHelper.companion.resolveSource(actionData);
            String target = actionData.getString("target");
            String rootKey;
            if (source.contains(",") && target.contains(",")) {
                List<String> sources = StringsKt.split(source, new String[] {","}, false, 0);
                List<String> targets = StringsKt.split(target, new String[] {","}, false, 0);
                if (sources.size() != targets.size()) {
                    return new JsonData();
                }
                for (int index = sources.size() - 1; -1 < index; index--) {
                    stack.push(StringsKt.trim(sources.get(index)).toString() + "_"
                            + StringsKt.trim(targets.get(index)).toString());
                }
                // Only the first source decides which DataManager entry is loaded, so every pair
                // is grouped inside that one root.
                rootKey = ViewUtils2.firstSegment(StringsKt.trim(sources.get(0)).toString());
            } else {
                stack.push(source + "_" + target);
                rootKey = ViewUtils2.firstSegment(StringsKt.trim(source).toString());
            }
            JsonData data = DataManager.getInstance().getData(rootKey);
            return groupStack(stack, data);
        }

        /**
         * Runs every "syncActions" entry once per element of the source. A dotted source is tested
         * as an array by path inside its root entry, while a single key counts as a list when its
         * string form starts with "[". Lists carry a "currentIndex" in "loopIndexes"; objects are
         * walked by key with no index. Nothing runs when source or syncActions is empty.
         */
        public final JsonData runLoop(ActionDispatcher action, JsonData data, JsonData resultData) {
            String source = action.getActionData().getString("source");
            List<JsonData> syncActions = action.getActionData().getDataList("syncActions");
            // The items' actions report to the loop alone; the loop's own chain goes on once the
            // last item is done.
            ActionDispatcher owner = action.getParent();
            action.setParent(null);
            if (source.length() > 0 && !syncActions.isEmpty()) {
                List<String> sourceParts = new Regex("\\.").split(source, 0);
                boolean isList;
                if (sourceParts.size() > 1) {
                    isList = DataManager.getInstance().getData(sourceParts.get(0))
                            .isArrayAtPath(source.substring(sourceParts.get(0).length() + 1));
                } else {
                    JsonData sourceData = DataManager.getInstance().getData(source);
                    isList = sourceData.toString().startsWith("[");
                }
                if (isList) {
                    List<JsonData> items = AppDataLoader.Companion.getDataListByPath(source);
                    // A copy keeps the loop's index and flag writes out of the caller's data; a
                    // null data starts from an empty object.
                    JsonData loopData = data == null ? new JsonData() : data.copy();
                    // The index is first added at 0 and then overwritten for each item, so a
                    // nested loop's "loopIndexes" entries are kept alongside this one.
                    loopData.putData("loopIndexes", ActionDataHelper.companion
                            .addLoopIndex(loopData.getObject("loopIndexes"), "currentIndex", 0));
                    int index = 0;
                    for (JsonData item : items) {
                        loopData.putData("loopIndexes", ActionDataHelper.companion
                                .setLoopIndex(loopData.getObject("loopIndexes"), "currentIndex", index));
                        for (JsonData syncAction : syncActions) {
                            // Cleared before each child so the item given to an earlier SWITCH
                            // action never reaches a later non-SWITCH action.
                            loopData.removeKey("data");
                            // Each run works on a copy, so applyTempData's path resolution for
                            // this index never alters the stored syncActions template.
                            JsonData actionData = syncAction.copy();
                            String tempDataKey = action.getActionData().getString("dmTempDataKey");
                            ActionDataHelper.companion.applyTempData(actionData, source, index, null, tempDataKey);
                            // Tells assignValue and removeValue that the paths were already
                            // resolved here, so they skip their own applyTempData call.
                            loopData.putBoolean("paramsResolved", true);
                            // Only SWITCH actions get the current item directly as "data"; other
                            // actions reach it through the resolved paths.
                            if ("SWITCH".equalsIgnoreCase(actionData.getString("cmd"))) {
                                loopData.putData("data", item);
                            }
                            new ActionDispatcher(action, actionData).execute(loopData);
                        }
                        index++;
                    }
                } else {
                    JsonData sourceData = AppDataLoader.Companion.getDataByPath(source);
                    if (!sourceData.isEmpty()) {
                        JsonData loopData = data != null ? data.copy() : null;
                        if (loopData == null) {
                            loopData = new JsonData();
                        }
                        Iterator<String> keys = sourceData.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            for (JsonData syncAction : syncActions) {
                                loopData.removeKey("data");
                                JsonData actionData = syncAction.copy();
                                String tempDataKey = action.getActionData().getString("dmTempDataKey");
                                // In the object branch the key is passed where the list branch
                                // passes the index, so paths resolve against the entry named by
                                // that key.
                                ActionDataHelper.companion.applyTempData(actionData, source, null, key, tempDataKey);
                                loopData.putBoolean("paramsResolved", true);
                                ActionDispatcher dispatcher = new ActionDispatcher(action, actionData);
                                if ("SWITCH".equalsIgnoreCase(actionData.getString("cmd"))) {
                                    loopData.putData("data", sourceData.getObject(key));
                                }
                                dispatcher.execute(loopData);
                            }
                        }
                    }
                }
            }
            // The parent is restored only after all items have run, so the loop's chain continues
            // once instead of after each child.
            action.setParent(owner);
            action.setStatus("success");
            return resultData;
        }

        /**
         * Runs each sync action against the temp data held under "dmTempDataKey". Example: key
         * "req1" and source ".items" give "req1.items"; paths without a leading '.' stay as
         * written. Nothing runs unless both syncActions and the key are non-empty.
         */
        public final JsonData prefixSyncActions(ActionDispatcher action, JsonData resultData) {
            String tempDataKey = action.getActionData().getString("dmTempDataKey");
            List<JsonData> syncActions = action.getActionData().getDataList("syncActions");
            if (!syncActions.isEmpty() && tempDataKey.length() > 0) {
                for (JsonData syncActionTemplate : syncActions) {
                    JsonData syncAction = syncActionTemplate.copy();
                    // Relative paths (starting with '.') are resolved against the temp data key.
                    String source = syncAction.getString("source");
                    if (source.length() > 0 && source.charAt(0) == '.') {
                        source = tempDataKey + source;
                    }
                    String target = syncAction.getString("target");
                    if (target.length() > 0 && target.charAt(0) == '.') {
                        target = tempDataKey + target;
                    }
                    // Resolved paths are written into a copy, so the syncActions entries keep
                    // their relative paths for later runs.
                    syncAction.putString("source", source);
                    syncAction.putString("target", target);
                    // The key is handed on so that a nested loop or prefix action started by this
                    // child resolves its relative paths against the same temp data.
                    syncAction.putString("dmTempDataKey", tempDataKey);
                    // Null data makes a child assignValue or removeValue run applyTempData itself,
                    // since "paramsResolved" is absent.
                    new ActionDispatcher(action, syncAction).execute(null);
                }
            }
            action.setStatus("success");
            return resultData;
        }

        /**
         * Removes the value at the resolved target. A target with a dot after its first character
         * walks from the DataManager entry named by the first segment; any other target removes a
         * whole DataManager entry.
         */
        public final JsonData removeValue(ActionDispatcher action, JsonData data, JsonData resultData) {
            // When the caller did not resolve parameters, applyTempData rewrites this action's own
            // data in place before the target is read.
            if (data == null || !data.getBooleanOrDefault("paramsResolved", false)) {
                ActionDataHelper.companion.applyTempData(action.getActionData(),
                        action.getActionData().getString("source"), null, null,
                        action.getActionData().getString("dmTempDataKey"));
            }
            String target = ActionDataHelper.companion.assignValue(action.getActionData().getString("target"), data);
            int firstDot = target.indexOf('.');
            int lastDot = target.lastIndexOf('.');
            if (firstDot > 0 && lastDot > 0) {
                String rootKey = target.substring(0, firstDot);
                String lastKey = target.substring(lastDot + 1);
                // Example: "cart.items[1].note" gives root "cart" and parts "items[1]" and "note";
                // the walk moves to item 1 of "items" and removes "note" from it.
                List<String> pathParts = StringsKt.split(target.substring(firstDot + 1), new char[] {'.'}, false, 0);
                JsonData current = DataManager.getInstance().getData(rootKey);
                int index = 0;
                for (String part : pathParts) {
                    // Once a step yields null the remaining parts are skipped but still counted,
                    // so nothing is removed.
                    if (current != null) {
                        if (index == pathParts.size() - 1 && Objects.equals(part, lastKey)) {
                            current.json.remove(part);
                        } else if (part.endsWith("]")) {
                            // A "name[n]" part picks element n of list "name"; a non-numeric n
                            // throws NumberFormatException and an index outside the list throws
                            // from List.get.
                            String listKey = part.substring(0, part.indexOf('['));
                            String position = part.substring(part.indexOf('[') + 1, part.indexOf(']'));
                            List<JsonData> list = current.getDataList(listKey);
                            current = list.get(Integer.valueOf(position).intValue());
                        } else {
                            current = current.getObject(part);
                        }
                    }
                    index++;
                }
            } else {
                DataManager.getInstance().remove(target);
            }
            action.setStatus("success");
            return resultData;
        }

        /**
         * Resolves "target" and "value" against data, turns the value text into an object and
         * stores it at target.
         */
        public final JsonData assignValue(ActionDispatcher action, JsonData data, JsonData resultData) {
            if (data == null || !data.getBooleanOrDefault("paramsResolved", false)) {
                ActionDataHelper.companion.applyTempData(action.getActionData(),
                        action.getActionData().getString("source"), null, null,
                        action.getActionData().getString("dmTempDataKey"));
            }
            ActionDataHelper.Companion helper = ActionDataHelper.companion;
            String target = helper.assignValue(action.getActionData().getString("target"), data);
            String expression = helper.assignValue(action.getActionData().getString("value"), data);
            Object value = expression;
            if (expression.length() > 0) {
                // "|~" marks an expression evaluated with data as its context.
                if (expression.startsWith("|~")) {
                    value = new ExpressionEvaluator(expression).evaluateWithContext(data);
                } else if (expression.startsWith("'")) {
                    // A quoted value is a literal with every single quote removed, so "'abc'"
                    // becomes "abc".
                    value = expression.replace("'", "");
                } else {
                    // Any other value is read as a data path; a non-empty result is copied so
                    // later edits to the target do not reach the source.
                    JsonData parsed = AppDataLoader.Companion.getDataByPath(expression).copy();
                    if (parsed.isEmpty()) {
                        // With no object at that path, a dotted path whose root key is in
                        // DataManager's cache is read as a plain value; otherwise the expression
                        // text itself is stored.
                        if (expression.contains(".")) {
                            String rootKey = expression.substring(0, expression.indexOf("."));
                            if (DataManager.getInstance().getCache().containsKey(rootKey)) {
                                value = DataManager.getInstance().getValue(expression);
                            }
                        }
                    } else {
                        value = parsed;
                    }
                }
            } else {
                value = "";
            }
            // Example: "orders.list[]" appends a JsonData value, "orders.list[2]" with an empty
            // value removes element 2, and with a JsonData value replaces it. Values that are not
            // JsonData never enter the list, and a non-numeric position leaves it as it was.
            if (target.endsWith("]")) {
                // "path[]" appends, "path[n]" replaces or (with an empty value) removes.
                String position = target.substring(target.lastIndexOf('[') + 1, target.lastIndexOf(']'));
                String listPath = target.substring(0, target.lastIndexOf('['));
                List<JsonData> list = AppDataLoader.Companion.getDataListByPath(listPath);
                if (Objects.equals(position, "") && !Objects.equals(value, "")) {
                    if (value instanceof JsonData) {
                        list.add((JsonData) value);
                    }
                } else if (TemplateUtils.isNumeric(position)) {
                    if (Objects.equals(value, "")) {
                        list.remove(Integer.parseInt(position));
                    } else if (value instanceof JsonData) {
                        list.set(Integer.parseInt(position), (JsonData) value);
                    }
                }
                // The list is written back at its path in every case, including when no branch
                // changed it.
                JsonData.putListAtPath(listPath, list);
            } else {
                // Outside list targets the value goes in as resolved: a String, a copied JsonData,
                // or what the evaluator or getValue returned.
                JsonData.putObjectAtPath(target, value);
            }
            action.setStatus("success");
            return resultData;
        }

        /**
         * Example: keys "last,first" sorts by "last", then by "first"; "isAscending" defaults to
         * true. An empty keys or source string skips the write but still reports success.
         */
        public final JsonData sortData(ActionDispatcher action, JsonData resultData) {
            String keys = action.getActionData().getString("keys");
            String source = action.getActionData().getString("source");
            boolean isAscending = action.getActionData().getBooleanOrDefault("isAscending", true);
            String target = action.getActionData().getString("target");
            if (keys.length() > 0 && source.length() > 0) {
                String[] sortKeys = StringsKt.split(keys, new String[] {","}, false, 0).toArray(new String[0]);
                List<JsonData> sourceList = AppDataLoader.Companion.getDataListByPath(source);
                JsonData.putListAtPath(target, new DataList(sourceList).sortByKeys(sortKeys, isAscending));
            }
            action.setStatus("success");
            return resultData;
        }

        /**
         * Groups the list at the entry's source path inside data by its key, builds an object with
         * one list per group value, passes it through nestPath with the target and merges it into
         * data. The same data object is returned, changed in place, or unchanged when key or
         * source is empty.
         */
        public final JsonData groupSourceTarget(String sourceTarget, JsonData data) {
            JsonData grouped = new JsonData();
            String source = ActionDataHelper.companion.getSourcePath(sourceTarget);
            String target = ActionDataHelper.companion.getTargetPath(sourceTarget);
            String key = ActionDataHelper.companion.getGroupKey(sourceTarget);
            if (key.length() > 0 && source.length() > 0) {
                if (key.charAt(0) == '.') {
                    key = key.substring(1);
                }
                DataList sourceList = new DataList(data.getDataListByPath(source));
                Map<String, List<JsonData>> groups;
                // Example: key "dept:name" sorts by dept and then by name, but groups only by
                // dept, so each dept list comes out ordered by name.
                if (key.contains(":")) {
                    List<String> keyParts = StringsKt.split(key, new String[] {":"}, false, 0);
                    List<JsonData> sorted = sourceList.sortByKeys(keyParts.toArray(new String[0]), true);
                    groups = new DataList(sorted).groupBy(keyParts.get(0));
                } else {
                    List<JsonData> sorted = sourceList.sortBy(key, true).getDataList();
                    groups = new DataList(sorted).groupBy(key);
                }
                for (String groupKey : groups.keySet()) {
                    grouped.putDataList(groupKey, groups.get(groupKey));
                }
                grouped.nestPath(target);
                data.mergeFrom(grouped);
            }
            return data;
        }

        /**
         * A single entry is grouped directly. With more, the top entry is popped, every item of
         * its "list" is grouped by the remaining entries, and the top entry is then applied to the
         * level holding that list.
         */
        public final JsonData groupStack(Stack<String> sourceTargetStack, JsonData data) {
            JsonData result = data;
            if (sourceTargetStack.size() == 1) {
                result = groupSourceTarget(sourceTargetStack.pop(), data);
            } else {
                String sourceTarget = sourceTargetStack.pop();
                String source = ActionDataHelper.companion.getSourcePath(sourceTarget);
                String target = ActionDataHelper.companion.getTargetPath(sourceTarget);
                JsonData sourceData = ActionDataHelper.companion.getDataAt(source, data);
                List<JsonData> list = sourceData.getDataList("list");
                if (sourceTargetStack.size() > 0) {
                    // Apply the remaining levels to every item of this level.
                    int index = 0;
                    for (JsonData item : list) {
                        // Each item gets its own copy of the remaining stack, because groupStack
                        // pops what it consumes; addAll keeps the order, so the same entry stays
                        // on top.
                        Stack<String> remaining = new Stack<>();
                        remaining.addAll(sourceTargetStack);
                        list.set(index, ActionRunner.instance.groupStack(remaining, item));
                        index++;
                    }
                }
                // The target is replaced by the list whose items were just regrouped.
                sourceData.removeKey(target);
                sourceData.putDataList(target, list);
                // groupSourceTarget returns the object it was given, so grouped is sourceData
                // itself and the two removals below strip "list" and "key" from sourceData.
                JsonData grouped = groupSourceTarget(sourceTarget, sourceData);
                grouped.removeKey("list");
                grouped.removeKey("key");
                // In this branch the method returns data, with the grouped keys copied in, not the
                // object from groupSourceTarget.
                data.copyKeysFrom(grouped);
            }
            return result;
        }

        /**
         * Loads the "MCSResponseManipulator" configuration and runs every request listed under
         * requestName on its own thread. After all of them finish, each thread's copy of the data
         * is merged back into data and removed from DataManager.
         */
        public final void runRequests(final String requestName, final JsonData data) {
            JsonData manipulator = AppDataLoader.Companion.getOrLoadData("MCSResponseManipulator",
                    "MCSResponseManipulator.json");
            if (manipulator != null && !manipulator.isEmpty()) {
                List<JsonData> requests = manipulator.getDataList(requestName);
                if (requests != null && !requests.isEmpty()) {
                    // The latch counts one per request; finally blocks count down even when
                    // execute throws, so await always returns once every thread has ended.
                    final CountDownLatch latch = new CountDownLatch(requests.size());
                    // Synchronized because every worker thread adds its key at the same time.
                    final Set<String> tempDataKeys = Collections.synchronizedSet(new HashSet<>());
                    for (final JsonData request : requests) {
                        // Each request runs on its own thread against a private copy of the data.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // Each thread stores its own copy of data under a key built from
                                    // the request name, System.nanoTime() and the thread id.
                                    String tempDataKey = requestName + System.nanoTime()
                                            + Thread.currentThread().getId();
                                    tempDataKeys.add(tempDataKey);
                                    DataManager.getInstance().putNoPersist(tempDataKey, data.copy());
                                    // The dispatcher has no parent, so no outer chain continues
                                    // after a request.
                                    ActionDispatcher dispatcher = new ActionDispatcher(null, request, null, null);
                                    // Child actions read this key through prefixSyncActions and
                                    // runLoop and resolve their '.'-relative paths inside this
                                    // thread's copy.
                                    dispatcher.getActionData().putString("dmTempDataKey", tempDataKey);
                                    dispatcher.execute(null);
                                } finally {
                                    latch.countDown();
                                }
                            }
                        }.start();
                    }
                    try {
                        latch.await();
                        // Merges follow the HashSet's iteration order, so when two requests write
                        // the same key, which value ends up in data is not fixed.
                        for (String tempDataKey : tempDataKeys) {
                            JsonData tempData = DataManager.getInstance().getData(tempDataKey);
                            if (tempData != null) {
                                data.mergeFrom(tempData);
                                DataManager.getInstance().remove(tempDataKey);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
