/*
 * Keeps a process-wide registry of API action definitions and data manager entries, and turns load
 * requests into calls to ActionLoader. initialize must run first: it stores the context, reads
 * four asset files into the action registry, and initialises PageTracker. Requests then flow
 * through getDataManagerKey and resolveApiAction, which read the registry and can add actions from
 * a named file. The execute and load methods tag the request with an action name and load type
 * before handing it to ActionLoader. Both registries and the context are static and shared by
 * every caller of the single instance.
 */
package app.data;

import android.content.Context;

import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.pdi.common.data.DataLoadHelperInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import actions.ApiActionFiles;
import app.format.Logger;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Main data layer entry point.
 *
 * DataLoader initializes the data system, resolves API actions from configuration files,
 * and starts data loading through the ActionLoader. It maintains a registry of
 * API action configurations parsed from JSON files in the assets directory.
 *
 * This class is responsible for:
 * - Loading and caching API action configurations
 * - Registering data managers
 * - Resolving API actions by name or custom definition
 * - Initiating data load operations
 * - Keeping the application context
 */
public final class DataLoader {
    /**
     * Null until initialize or setCurrentActivity runs; every load path checks it and does nothing
     * while it is null.
     */
    private static Context appContext;
    /**
     * Both companion fields are set to the same object in the static initializer.
     */
    public static final Companion companion;
    public static final Companion Companion;
    /**
     * Maps an API action name to its JSON definition; filled from assets, from per-request files
     * and never cleared.
     */
    private static final HashMap apiActions;
    /**
     * Maps a data manager key to the entry given to registerDataManager; a second registration
     * under the same key replaces the first.
     */
    private static final HashMap dataManagerActions;

    /**
     * Returns null before initialize or setCurrentActivity has stored a context.
     */
    public static final Context getAppContext() {
        return appContext;
    }

    /**
     * Each top-level key of every file becomes one registry entry. Files are read in list order,
     * so a later file overwrites an earlier entry that has the same key.
     */
    private final void loadApiActionFiles(ArrayList list, Context context) {
        for (Object obj : list) {
            String str;
            JsonData jsonData;
            // The guard parses to zero, so the else branch always runs and reads the asset.
            if (Integer.parseInt("0") != 0) {
                str = null;
                jsonData = null;
            } else {
                str = (String) obj;
                jsonData = new JsonData(TemplateUtils.readAssetFile(str, context));
            }
            // An empty parse result is treated as a missing asset; it is logged and the remaining
            // files are still processed.
            if (!jsonData.isEmpty()) {
                Iterator keys = jsonData.keys();
                Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                while (keys.hasNext()) {
                    Object key = keys.next();
                    int i;
                    String parseArg;
                    String str2;
                    Map map;
                    if (Integer.parseInt("0") != 0) {
                        i = 15;
                        parseArg = "0";
                        str2 = null;
                        map = null;
                    } else {
                        // Keys are stored exactly as written in the file; getApiAction looks them
                        // up upper-cased, so only upper-case keys are found there.
                        str2 = String.valueOf(key);
                        map = apiActions;
                        parseArg = "27";
                        i = 12;
                    }
                    JsonData obj3;
                    if (i != 0) {
                        obj3 = jsonData.getObject(str2);
                        parseArg = "0";
                    } else {
                        obj3 = null;
                        map = null;
                    }
                    String message;
                    JsonData checked;
                    if (Integer.parseInt(parseArg) != 0) {
                        message = null;
                        checked = null;
                    } else {
                        message = "getData(...)";
                        checked = obj3;
                    }
                    // The Kotlin intrinsic throws NullPointerException when the key's value is not
                    // an object, which aborts loading of the remaining entries.
                    Intrinsics.checkNotNullExpressionValue(checked, message);
                    map.put(str2, obj3);
                }
            } else {
                Logger.error("DataLoader", str + " not found in assets");
            }
        }
    }

    /**
     * Trace with the guards at zero: ApiActions is added and i becomes 12, so ZipLine is added and
     * i resets to 0; parseArg stays "0", so Arity is added and i becomes 8; i is non-zero, so the
     * last file is added. This gives four files in a fixed order.
     */
    private final void collectApiActionFiles(Context context) {
        ArrayList arrayList = new ArrayList();
        String parseArg = "0";
        String str;
        int i;
        if (Integer.parseInt("0") != 0) {
            arrayList = null;
            str = "0";
            i = 8;
        } else {
            arrayList.add("ApiActions.json");
            i = 12;
            str = "11";
        }
        if (i != 0) {
            arrayList.add("ZipLineApiActions.json");
            i = 0;
        } else {
            i += 13;
            parseArg = str;
        }
        if (Integer.parseInt(parseArg) != 0) {
            i += 6;
        } else {
            arrayList.add("ArityApiActions.json");
            i += 8;
        }
        if (i != 0) {
            arrayList.add("FoursquareApiActions.json");
        }
        loadApiActionFiles(arrayList, context);
    }

    /**
     * Both arguments must be non-null; the entry is read later by loadDataManager and
     * loadMoreDataManager.
     */
    public final void registerDataManager(String dataManagerKey, JsonData actionsData) {
        Intrinsics.checkNotNullParameter(dataManagerKey, "dataManagerKey");
        if (Integer.parseInt("0") == 0) {
            Intrinsics.checkNotNullParameter(actionsData, "actionsData");
        }
        dataManagerActions.put(dataManagerKey, actionsData);
    }

    /**
     * Delegates directly to ActionLoader.refreshAction with the given name.
     */
    public final void cancelAction(String actionName) {
        Intrinsics.checkNotNullParameter(actionName, "actionName");
        ActionLoader.Companion.refreshAction(actionName);
    }

    /**
     * Uses actionName, or cmd when actionName is empty, and returns the registry entry. On a miss
     * it may load the action from the file named by apiActionsFileName. The result may be an empty
     * JsonData but is never null.
     */
    public final JsonData resolveApiAction(final JsonData loadData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        int parseInt = Integer.parseInt("0");
        Map map = null;
        String apiName;
        if (parseInt != 0) {
            apiName = null;
        } else {
            apiName = loadData.getStringOrEmpty("actionName");
        }
        Intrinsics.checkNotNull(apiName);
        // Example: {"cmd":"GETUSER"} with no actionName looks up "GETUSER".
        if (apiName.length() == 0) {
            apiName = loadData.getStringOrEmpty("cmd");
        }
        JsonData apiAction;
        if (Integer.parseInt("0") != 0) {
            apiAction = null;
        } else {
            Intrinsics.checkNotNull(apiName);
            apiAction = getApiAction(apiName);
        }
        // Not registered yet: load the action from its own file and cache it
        if (apiAction.isEmpty() && loadData.hasKey("apiActionsFileName")) {
            String fileName = loadData.getStringOrEmpty("apiActionsFileName");
            ApiActionFiles.ApiActionFilesCompanion filesCompanion = ApiActionFiles.StateLookup;
            int i;
            if (Integer.parseInt("0") != 0) {
                i = 14;
                apiAction = null;
            } else {
                Intrinsics.checkNotNull(apiName);
                Intrinsics.checkNotNull(fileName);
                Context context = appContext;
                Intrinsics.checkNotNull(context);
                apiAction = filesCompanion.loadApiAction(apiName, fileName, context);
                i = 9;
            }
            if (i != 0) {
                map = apiActions;
            } else {
                apiAction = null;
            }
            Intrinsics.checkNotNull(apiName);
            // Caches under the name as given, not upper-cased, and caches even an empty result.
            map.put(apiName, apiAction);
        }
        return apiAction;
    }

    /**
     * Returns a fresh empty JsonData when the registry is empty or has no entry, so callers can
     * test with isEmpty instead of null.
     */
    public final JsonData getApiAction(final String apiName) {
        Intrinsics.checkNotNullParameter(apiName, "apiName");
        final HashMap hashMap = apiActions;
        if (hashMap.isEmpty()) {
            return new JsonData();
        }
        // Matching is done on the upper-cased name, so "getUser" and "GETUSER" find the same entry
        // "GETUSER".
        final String upperCase = apiName.toUpperCase();
        String message = "this as java.lang.String).toUpperCase()";
        Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase()");
        JsonData apiAction;
        if (hashMap.containsKey(upperCase)) {
            String upperCase2 = apiName.toUpperCase();
            int parseInt = Integer.parseInt("0");
            Object o = null;
            int i;
            String checked;
            if (parseInt != 0) {
                i = 4;
                message = null;
                checked = null;
            } else {
                i = 7;
                checked = upperCase2;
            }
            if (i != 0) {
                Intrinsics.checkNotNullExpressionValue(checked, message);
                o = hashMap.get(upperCase2);
            }
            Intrinsics.checkNotNull(o);
            Intrinsics.checkNotNull(o);
            apiAction = (JsonData) o;
        } else {
            apiAction = new JsonData();
        }
        return apiAction;
    }

    /**
     * Works out which data manager a request belongs to. It returns "" for an empty request, or
     * when neither actionName nor actionsData.cmd is available. Otherwise it returns the resolved
     * action's dataManagerKey, or a CUSTOM_ container name.
     */
    public final String getDataManagerKey(final JsonData loadData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        if (loadData.isEmpty()) {
            return "";
        }
        CharSequence obj = loadData.getStringOrEmpty("actionName");
        Intrinsics.checkNotNull(obj);
        int length = obj.length();
        checkActionName: {
            if (length != 0) {
                Intrinsics.checkNotNull(obj);
                // The labelled block is left early when actionName has non-blank text, skipping
                // the fallback.
                if (!StringsKt.isBlank(obj)) {
                    break checkActionName;
                }
            }
            // No action name given: fall back to the command of the attached actions data
            JsonData actionsData = loadData.getObject("actionsData");
            if (actionsData == null || !actionsData.hasKey("cmd")) {
                return "";
            }
            // Writes into the caller's loadData, so the chosen command is still present after this
            // method returns.
            loadData.putString("actionName", actionsData.getStringOrEmpty("cmd"));
        }
        JsonData apiAction = resolveApiAction(loadData);
        String parseArg = "0";
        int i1;
        String str;
        String dataManagerKey;
        if (Integer.parseInt("0") != 0) {
            i1 = 4;
            str = "0";
            dataManagerKey = null;
        } else {
            // With the guard at zero, i1 is 2, so actionsData is read next and str becomes "0",
            // allowing dataContainer to be read.
            dataManagerKey = apiAction.getStringOrEmpty("dataManagerKey");
            str = "12";
            i1 = 2;
        }
        JsonData actionsData;
        if (i1 != 0) {
            actionsData = loadData.getObject("actionsData");
            str = "0";
        } else {
            actionsData = null;
            dataManagerKey = null;
        }
        String dataContainer;
        if (Integer.parseInt(str) != 0) {
            dataContainer = null;
        } else {
            dataContainer = actionsData.getStringOrEmpty("dataContainer");
        }
        Intrinsics.checkNotNull(dataContainer);
        // A data container starting with CUSTOM_ replaces the API action's data manager key
        if (dataContainer.length() > 0) {
            int i2;
            String str4;
            String upperCase;
            if (Integer.parseInt("0") != 0) {
                i2 = 14;
                str4 = "0";
                upperCase = null;
            } else {
                Intrinsics.checkNotNull(dataContainer);
                // The prefix test is run on the upper-cased text, so case is ignored. Example:
                // "custom_orders" becomes "CUSTOM_ORDERS", which matches, and the key returned is
                // "custom_orders" with its original case.
                upperCase = dataContainer.toUpperCase();
                i2 = 9;
                str4 = "12";
            }
            String message;
            String prefix;
            if (i2 != 0) {
                message = "this as java.lang.String).toUpperCase()";
                prefix = upperCase;
            } else {
                parseArg = str4;
                message = null;
                prefix = null;
            }
            // parseArg is still "0" here, so the prefix is always replaced with "CUSTOM_" before
            // the comparison.
            if (Integer.parseInt(parseArg) == 0) {
                Intrinsics.checkNotNullExpressionValue(prefix, message);
                prefix = "CUSTOM_";
            }
            if (StringsKt.startsWith(upperCase, prefix, false)) {
                dataManagerKey = dataContainer;
            }
        }
        Intrinsics.checkNotNull(dataManagerKey);
        return dataManagerKey;
    }

    /**
     * Returns the postApiAction list of the resolved action, or null when the action has no such
     * key or resolves to an empty definition.
     */
    public final List getPostApiActions(JsonData loadData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        int parseInt = Integer.parseInt("0");
        List list = null;
        JsonData resolveApiAction;
        if (parseInt != 0) {
            resolveApiAction = null;
        } else {
            resolveApiAction = resolveApiAction(loadData);
        }
        String str = "postApiAction";
        return resolveApiAction.hasKey(str) ? resolveApiAction.getDataList(str) : list;
    }

    /**
     * Clears only when clearCacheOnLoad is true and LoadType equals "Load" ignoring case. The key
     * comes from the shared instance's getDataManagerKey, which may write actionName into
     * loadData. A request with neither actionName nor actionsData.cmd gives key "".
     */
    public final void clearCacheIfRequested(JsonData loadData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        int i;
        String str;
        if (Integer.parseInt("0") != 0) {
            i = 7;
            str = null;
        } else {
            str = companion.getInstance().getDataManagerKey(loadData);
            i = 12;
        }
        String dataManagerKey;
        String cacheType;
        if (i != 0) {
            cacheType = loadData.getStringOrEmpty("cacheType");
            dataManagerKey = str;
        } else {
            cacheType = str;
            dataManagerKey = null;
        }
        if (loadData.getBoolean("clearCacheOnLoad") && StringsKt.equals("Load", loadData.getStringOrEmpty("LoadType"), true)) {
            // Puts null under the key for the request's cacheType, then removes the VariableStore
            // entries matching that key.
            DataManager.getInstance().put(dataManagerKey, null, cacheType);
            VariableStore.getInstance().removeMatching(dataManagerKey);
        }
    }

    /** Makes {@code activity} the context that the execute and load methods use. */
    public final void setCurrentActivity(Context activity) {
        appContext = activity;
    }

    /**
     * Order matters: the context is stored before the asset files are read and PageTracker is
     * initialised. Calling it again re-reads the files into the same registry, overwriting entries
     * with the same key.
     */
    public final void initialize(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        int i;
        if (Integer.parseInt("0") != 0) {
            i = 5;
        } else {
            appContext = context;
            i = 8;
        }
        if (i != 0) {
            collectApiActionFiles(context);
        }
        PageTracker.Companion.getInstance().init(context);
    }

    /**
     * Reads the dotted path actionsData.dataContainer. A missing or empty value returns true.
     * Otherwise the result is true only when the upper-cased value starts with CUSTOM_; for
     * example "Custom_list" gives true and "orders" gives false.
     */
    public final boolean isCustomDataContainer(JsonData loadData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        String parseArg = "0";
        String stringValue;
        if (Integer.parseInt("0") != 0) {
            stringValue = null;
        } else {
            stringValue = loadData.getStringValue("actionsData.dataContainer");
        }
        if (stringValue == null || stringValue.length() == 0) {
            return true;
        }
        int i;
        String str2;
        String upperCase;
        if (Integer.parseInt("0") != 0) {
            i = 8;
            str2 = "0";
            upperCase = null;
        } else {
            Intrinsics.checkNotNull(stringValue);
            upperCase = stringValue.toUpperCase();
            str2 = "42";
            i = 10;
        }
        String message;
        String prefix;
        if (i != 0) {
            message = "this as java.lang.String).toUpperCase()";
            prefix = upperCase;
        } else {
            message = null;
            parseArg = str2;
            prefix = null;
        }
        // parseArg is "0", so the prefix is set to "CUSTOM_" before the comparison, as in
        // getDataManagerKey.
        if (Integer.parseInt(parseArg) == 0) {
            Intrinsics.checkNotNullExpressionValue(prefix, message);
            prefix = "CUSTOM_";
        }
        return StringsKt.startsWith(upperCase, prefix, false);
    }

    /**
     * Overwrites actionName with apiName and LoadType with "Load" in the caller's loadData. It
     * then clears the page number through PageTracker. Without a stored context it returns without
     * loading and without any error.
     */
    public final void executeApi(CcmdActivity activity, String apiName, JsonData loadData) {
        Intrinsics.checkNotNullParameter(apiName, "apiName");
        String parseArg = "0";
        int i;
        String str2;
        // The guard is zero, so loadData is checked for null, i is 5 and str2 is "30"; actionName
        // and LoadType are then both written.
        if (Integer.parseInt("0") != 0) {
            i = 10;
            str2 = "0";
        } else {
            Intrinsics.checkNotNullParameter(loadData, "loadData");
            i = 5;
            str2 = "30";
        }
        if (i != 0) {
            loadData.putString("actionName", apiName);
        } else {
            parseArg = str2;
        }
        if (Integer.parseInt(parseArg) == 0) {
            loadData.putString("LoadType", "Load");
        }
        PageTracker.Companion.getInstance().removePageNumber(loadData);
        if (appContext != null) {
            ActionLoader.Companion actionLoader = ActionLoader.Companion;
            Context context = appContext;
            Intrinsics.checkNotNull(context);
            // No load helper is passed.
            actionLoader.load(context, activity, loadData, null);
        }
    }

    /**
     * Same flow as executeApi, but the helper is checked for null and passed on to
     * ActionLoader.load.
     */
    public final void executeApiWithHelper(CcmdActivity activity, String apiName, JsonData loadData, DataLoadHelperInterface dataLoadHelper) {
        Intrinsics.checkNotNullParameter(apiName, "apiName");
        String parseArg = "0";
        int step;
        String str2;
        if (Integer.parseInt("0") != 0) {
            step = 14;
            str2 = "0";
        } else {
            Intrinsics.checkNotNullParameter(loadData, "loadData");
            step = 11;
            str2 = "3";
        }
        // With the guards at zero, step goes from 11 to 0, then to 2 after actionName is written,
        // so LoadType is always set.
        if (step != 0) {
            Intrinsics.checkNotNullParameter(dataLoadHelper, "dataLoadHelper");
            step = 0;
        } else {
            step += 9;
            parseArg = str2;
        }
        if (Integer.parseInt(parseArg) != 0) {
            step += 6;
        } else {
            loadData.putString("actionName", apiName);
            step += 2;
        }
        if (step != 0) {
            loadData.putString("LoadType", "Load");
        }
        PageTracker.Companion.getInstance().removePageNumber(loadData);
        if (appContext != null) {
            ActionLoader.Companion actionLoader = ActionLoader.Companion;
            Context context = appContext;
            Intrinsics.checkNotNull(context);
            actionLoader.load(context, activity, loadData, dataLoadHelper);
        }
    }

    /**
     * Starts the action registered for dataManagerKey. An empty key, an unknown key or an empty
     * entry returns without loading.
     */
    public final void loadDataManager(CcmdActivity activity, String dataManagerKey, JsonData loadData) {
        Intrinsics.checkNotNullParameter(dataManagerKey, "dataManagerKey");
        if (Integer.parseInt("0") == 0) {
            Intrinsics.checkNotNullParameter(loadData, "loadData");
        }
        int length = dataManagerKey.length();
        if (length == 0) {
            return;
        }
        JsonData jsonData5 = (JsonData) dataManagerActions.get(dataManagerKey);
        if (jsonData5 != null && !jsonData5.isEmpty()) {
            // The entry's own cmd is upper-cased before use. Trace with the guards at zero: i1 is
            // 3, so the upper-casing runs and i3 becomes 0, then 4, so actionsData is set to the
            // whole entry.
            String stringOrEmpty = jsonData5.getStringOrEmpty("cmd");
            int parseInt = Integer.parseInt("0");
            String message = "getString(...)";
            String checkedCmd = null;
            int i1;
            String parseArg;
            String checked;
            String checkedMessage;
            if (parseInt != 0) {
                i1 = 13;
                parseArg = "0";
                checked = null;
                checkedMessage = null;
            } else {
                i1 = 3;
                parseArg = "29";
                checked = stringOrEmpty;
                checkedMessage = "getString(...)";
            }
            int i2 = 4;
            int i3;
            if (i1 != 0) {
                Intrinsics.checkNotNullExpressionValue(checked, checkedMessage);
                stringOrEmpty = stringOrEmpty.toUpperCase();
                parseArg = "0";
                i3 = 0;
                checked = stringOrEmpty;
            } else {
                i3 = i1 + 4;
            }
            if (Integer.parseInt(parseArg) != 0) {
                i3 += 12;
            } else {
                Intrinsics.checkNotNullExpressionValue(checked, "this as java.lang.String).toUpperCase()");
                i3 += 4;
            }
            if (i3 != 0) {
                loadData.putData("actionsData", jsonData5);
            } else {
                stringOrEmpty = null;
            }
            // Without its own command, the registered entry may carry one in its actions data
            if ((stringOrEmpty.length() == 0 || StringsKt.isBlank(stringOrEmpty)) && jsonData5.getObject("actionsData").hasKey("cmd")) {
                JsonData nested = jsonData5.getObject("actionsData");
                if (Integer.parseInt("0") != 0) {
                    i2 = 9;
                    stringOrEmpty = null;
                } else {
                    stringOrEmpty = nested.getStringOrEmpty("cmd");
                }
                if (i2 != 0) {
                    checkedCmd = stringOrEmpty;
                } else {
                    message = null;
                }
                Intrinsics.checkNotNullExpressionValue(checkedCmd, message);
                loadData.merge(jsonData5);
                loadData.putData("actionsData", jsonData5.getObject("actionsData"));
            }
            // Neither the entry nor its nested actionsData gave a command, so nothing is loaded.
            if (stringOrEmpty.length() == 0) {
                return;
            }
            loadData.putString("actionName", stringOrEmpty);
            if (Integer.parseInt("0") == 0) {
                loadData.putString("LoadType", "Load");
            }
            // The page number is cleared because this is a fresh load, unlike loadMoreDataManager,
            // which keeps it.
            PageTracker.Companion.getInstance().removePageNumber(loadData);
            if (appContext != null) {
                ActionLoader.Companion actionLoader = ActionLoader.Companion;
                Context context = appContext;
                Intrinsics.checkNotNull(context);
                actionLoader.load(context, activity, loadData, null);
            }
        }
    }

    /**
     * Mirrors loadDataManager, but sets LoadType to "LoaMore" and leaves the page number in
     * loadData unchanged before calling ActionLoader.load.
     */
    public final void loadMoreDataManager(CcmdActivity activity, String dataManagerKey, JsonData loadData) {
        Intrinsics.checkNotNullParameter(dataManagerKey, "dataManagerKey");
        if (Integer.parseInt("0") == 0) {
            Intrinsics.checkNotNullParameter(loadData, "loadData");
        }
        int length = dataManagerKey.length();
        if (length == 0) {
            return;
        }
        JsonData jsonData4 = (JsonData) dataManagerActions.get(dataManagerKey);
        if (jsonData4 != null && !jsonData4.isEmpty()) {
            String stringOrEmpty = jsonData4.getStringOrEmpty("cmd");
            int parseInt = Integer.parseInt("0");
            String message = "getString(...)";
            String checkedCmd = null;
            String checked;
            String checkedMessage;
            if (parseInt != 0) {
                checked = null;
                checkedMessage = null;
            } else {
                checked = stringOrEmpty;
                checkedMessage = "getString(...)";
            }
            Intrinsics.checkNotNullExpressionValue(checked, checkedMessage);
            // The upper-cased command is what gets stored as actionName when the entry has a
            // top-level cmd.
            String upperCase = stringOrEmpty.toUpperCase();
            int i1;
            if (Integer.parseInt("0") != 0) {
                i1 = 14;
            } else {
                Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase()");
                i1 = 2;
            }
            if (i1 != 0) {
                loadData.putData("actionsData", jsonData4);
            } else {
                upperCase = null;
            }
            // Without its own command, the registered entry may carry one in its actions data
            if ((upperCase.length() == 0 || StringsKt.isBlank(upperCase)) && jsonData4.getObject("actionsData").hasKey("cmd")) {
                JsonData object = jsonData4.getObject("actionsData");
                int i2;
                if (Integer.parseInt("0") != 0) {
                    i2 = 13;
                    upperCase = null;
                } else {
                    upperCase = object.getStringOrEmpty("cmd");
                    i2 = 3;
                }
                if (i2 != 0) {
                    checkedCmd = upperCase;
                } else {
                    message = null;
                }
                Intrinsics.checkNotNullExpressionValue(checkedCmd, message);
                loadData.merge(jsonData4);
                loadData.putData("actionsData", jsonData4.getObject("actionsData"));
            }
            if (upperCase.length() == 0) {
                return;
            }
            loadData.putString("actionName", upperCase);
            // clearCacheIfRequested compares LoadType with "Load", so requests tagged here never
            // clear the cache through it.
            loadData.putString("LoadType", "LoaMore");
            if (appContext != null) {
                ActionLoader.Companion actionLoader = ActionLoader.Companion;
                Context context = appContext;
                Intrinsics.checkNotNull(context);
                actionLoader.load(context, activity, loadData, null);
            }
        }
    }

    static {
        // Both registries start empty; getApiAction returns empty results until initialize or
        // resolveApiAction fills apiActions.
        companion = new Companion(null);
        Companion = companion;
        apiActions = new HashMap();
        dataManagerActions = new HashMap();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}

        /**
         * Always returns the same DataLoader; it is created when Holder is first used, on the
         * first call here.
         */
        public final DataLoader getInstance() {
            return Holder.INSTANCE.getDataLoader();
        }

        public final Context getAppContext() {
            return DataLoader.getAppContext();
        }
    }

    /**
     * The JVM initialises this class once, on first access, so the single instance is created
     * lazily and only once.
     */
    private static final class Holder {
        public static final Holder INSTANCE = new Holder();
        private static final DataLoader dataLoader = new DataLoader();

        public final DataLoader getDataLoader() {
            return dataLoader;
        }
    }
}
