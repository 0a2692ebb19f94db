/*
 * A singleton key-value store of JsonData containers, held in a static in-memory cache and backed
 * by storage chosen by a per-key scope. put records the scope, caches the value and announces the
 * change through a local broadcast, or queues it until enableEvents is called. Depending on the
 * scope, put also writes through SecureStorage or tracks the key for page or session clearing.
 * getData reads the cache first, then default SharedPreferences, then SecureStorage, and caches
 * whatever it finds. init must run before other calls because it sets the context that storage and
 * broadcasts use; it also rebuilds SystemData with launch counts, install date and battery
 * optimization level. Dotted paths such as "Container.a.b" name a container by their first
 * segment.
 */
package app.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.quaridor.ccmd.ui.SessionState;
import com.quaridor.suteyoil.R;
import com.pdi.common.event.EventManager;
import com.pdi.common.event.EventTask;
import com.pdi.common.module.IPermissionModule;
import app.bridge.ModuleLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.datepicker.ViewUtils2;
import app.format.Logger;
import app.location.CoreLocationManager;
import app.storage.SecureStorage;
import app.tracking.TrackingConsent;
import app.version.AppVersion;
import app.version.Version;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

public class DataManager {
    private static final String TAG = "v";
    private static HashSet<String> pageKeys = new HashSet<>();
    /**
     * Static, so it outlives any one instance; init clears it, which makes later reads reload from
     * storage. A key mapped to null counts as present, so getData returns null for it without
     * consulting storage.
     */
    private static Map<String, JsonData> cache = new HashMap<>();
    /**
     * Receives every "session"-scope put and loses the key again on remove.
     */
    private static Map<String, JsonData> sessionCache = new HashMap<>();
    /**
     * put() keeps the first scope recorded for a key; updateScope() replaces it. Later put calls still store by their own scope
     * argument, but remove() clears storage by this recorded one.
     */
    private static Map<String, String> scopes = new HashMap<>();
    /**
     * Set only by init; storage, broadcast and resource calls all need it.
     */
    private Context context;
    private SecureStorage prefsHelper;
    /**
     * Limits incrementLoggedInLaunchCount to one increment per init.
     */
    private boolean loggedInCounted = false;
    /**
     * Limits the logged-in increment in updateLaunchCounts to once per init.
     */
    private boolean launchCounted = false;
    /**
     * Starts false, so notifications queue in pendingMessages until enableEvents.
     */
    private boolean eventsEnabled = false;
    /**
     * A stack, so queued keys are delivered newest first, and a key put twice is broadcast twice.
     */
    private Stack<String> pendingMessages = new Stack<>();

    private void putInCache(String key, JsonData data) {
        cache.put(key, data);
        // Null data is cached but not announced; updateScope broadcasts on its own for that
        // reason.
        if (data != null) {
            notifyDataChanged(context, key);
        }
    }

    private void saveToPrefs(String key, JsonData data) {
        getPrefsHelper(context).putString(key, data != null ? data.toString() : null);
    }

    private void notifyDataChanged(Context context, String key) {
        // Any key containing "Internal_" is never broadcast or queued.
        if (key.contains("Internal_")) {
            return;
        }
        if (key.equalsIgnoreCase("Internal_LocalMessageState")) {
            return;
        }
        if (eventsEnabled) {
            Intent intent = new Intent("com.quaridor.ccmd.data.action.DATA_CHANGED");
            intent.putExtra("dataContainer", key);
            // Receivers read the changed container's name from the "dataContainer" extra.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            // queued until enableEvents() is called
            pendingMessages.push(key);
        }
    }

    private void updateCoreVersion() {
        if (getInstance().getData("SettingsData") != null && getInstance().getData("SettingsData").getObject("versionInfo") != null) {
            String coreVersion = getInstance().getData("SettingsData").getObject("versionInfo").getStringOrEmpty("coreVersion");
            JsonData settings = getInstance().getData("SettingsData");
            // isCoreVersion is true when the stored coreVersion differs from the loader version,
            // e.g. "2.1" against "2.2"; a missing coreVersion reads as an empty string.
            settings.putBoolean("isCoreVersion", !coreVersion.equals(AppDataLoader.Companion.getVersion()));
            getInstance().put("SettingsData", settings, "persist");
        }
    }

    /**
     * Mutates systemData in place; the caller persists it. Example: stored "1.2.0" with current
     * "1.3.0" resets both counts to 1. With the same version and counts 4 and 2, plus credentials
     * set, they become 5 and 3. A stored version newer than the current one also increments. A
     * missing appVersion is treated as "1.0.0".
     */
    private void updateLaunchCounts(JsonData systemData) {
        int launchCount = systemData.getIntOrDefault("appLaunchCountPerVersion", 0);
        int loggedInLaunchCount = systemData.getIntOrDefault("loggedInAppLaunchCountPerVersion", 0);
        Version storedVersion = AppVersion.parseVersion(systemData.getStringOrDefault("appVersion", "1.0.0"));
        String currentVersion = context.getString(R.string.version_name_string);
        if (storedVersion.compareTo(AppVersion.parseVersion(currentVersion)) < 0) {
            launchCount = 1;
            loggedInLaunchCount = 1;
        } else {
            launchCount++;
            if (ViewUtils2.hasCredentialsSet() && !launchCounted) {
                launchCounted = true;
                loggedInLaunchCount++;
            }
        }
        systemData.putInt("appLaunchCountPerVersion", launchCount);
        systemData.putInt("loggedInAppLaunchCountPerVersion", loggedInLaunchCount);
        systemData.putString("appVersion", currentVersion);
    }

    /**
     * Only keys currently in the cache are considered, and each goes through remove, so its scoped
     * storage is cleared too.
     */
    private void clearExcept(Set<String> keepKeys) {
        // keys are collected first so the cache isn't modified while being streamed
        Set<String> keysToRemove = cache.keySet().stream()
                .filter(key -> isNotExcluded(keepKeys, key))
                .collect(Collectors.toSet());
        keysToRemove.forEach(this::remove);
    }

    public static DataManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Seeds AppLaunchActionsData from the bundled asset only when the asset exists and no stored
     * actions are found; an empty asset stores nothing.
     */
    private void loadDefaultLaunchActions(Context appContext) {
        if (!AppDataLoader.Companion.assetExists(appContext, "Default_App_Launch_Actions.json")) {
            return;
        }
        JsonData launchActions = loadSecure("AppLaunchActionsData");
        if (launchActions == null || launchActions.isEmpty()) {
            JsonData defaults = new JsonData(TemplateUtils.readAssetFile("Default_App_Launch_Actions.json", context));
            if (defaults.isEmpty()) {
                return;
            }
            put("AppLaunchActionsData", defaults, "persist");
        }
    }

    /**
     * Device fields are written only when SystemData is first created, while osVersion is
     * refreshed on every init. The registered task runs later, when "OnModulesInit" fires.
     */
    private void initSystemData() {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData("{}");
            systemData.putString("os", "android");
            systemData.putString("deviceModel", Build.MODEL);
            systemData.putString("appName", SessionState.getAppLabel(context));
        }
        systemData.putString("osVersion", Build.VERSION.RELEASE);
        updateLaunchCounts(systemData);
        put("SystemData", systemData, "persist");
        EventManager.addEventTask("OnModulesInit", new ModuleInitTask(context));
    }

    private static boolean isNotExcluded(Set<String> keepKeys, String key) {
        return !keepKeys.contains(key);
    }

    /**
     * scope must be non-null, since a switch on a null String throws NullPointerException.
     * "secure" and "persist" both write through SecureStorage, "page" marks the key for
     * clearPageData, and "session" copies the value into sessionCache. Any other scope, such as
     * "no", keeps the value in memory only.
     */
    public void put(String key, JsonData data, String scope) {
        if (!scopes.containsKey(key)) {
            scopes.put(key, scope);
        }
        putInCache(key, data);
        switch (scope) {
            case "secure":
            case "persist":
                saveToPrefs(key, data);
                break;
            case "page":
                pageKeys.add(key);
                break;
            case "session":
                sessionCache.put(key, data);
                break;
            default:
                break;
        }
    }

    /**
     * Unlike put, this never broadcasts and never touches storage.
     */
    public void putNoPersist(String key, JsonData data) {
        if (!scopes.containsKey(key)) {
            scopes.put(key, "no");
        }
        cache.put(key, data);
    }

    /**
     * Storage is cleared according to the scope recorded in scopes, not the scope of the latest
     * put. "persist" and "secure" keys are deleted from the default SharedPreferences.
     */
    public void remove(String key) {
        cache.remove(key);
        if (scopes.containsKey(key)) {
            String scope = scopes.get(key);
            switch (scope) {
                case "session":
                    sessionCache.remove(key);
                    break;
                case "secure":
                case "persist":
                    removeFromPrefs(key);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A dotted key is cut to its container, e.g. "Cart.items" becomes "Cart". The forced scope
     * entry replaces any earlier one. The put with null then drops the cached value and, for
     * persist or secure, writes null through SecureStorage. The explicit notify follows because
     * putInCache does not announce null.
     */
    public void updateScope(String key, String scope) {
        if (key != null && !key.isEmpty()) {
            if (key.contains(".")) {
                key = key.substring(0, key.indexOf("."));
            }
            scopes.put(key, scope);
            put(key, null, scope);
            notifyDataChanged(context, key);
        }
    }

    public void removeFromPrefs(String key) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(key);
        // commit writes synchronously, so the key is gone before this returns.
        editor.commit();
    }

    /**
     * Read-modify-write of SystemData, persisted again after the key is dropped.
     */
    public void removeSystemKey(String key) {
        JsonData systemData = getData("SystemData");
        if (systemData != null) {
            systemData.removeKey(key);
            put("SystemData", systemData, "persist");
        }
    }

    public void disableEvents() {
        eventsEnabled = false;
    }

    /**
     * eventsEnabled is set first so that each popped key is broadcast at once instead of being
     * pushed back.
     */
    public void enableEvents() {
        eventsEnabled = true;
        while (!pendingMessages.isEmpty()) {
            notifyDataChanged(context, pendingMessages.pop());
        }
    }

    public void recordAppLaunch() {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        String totalLaunchCount = systemData.getStringOrEmpty("totalAppLaunchCount");
        // The stored count is read as a string and parsed, e.g. "7" becomes 8; a missing value
        // starts from 0.
        systemData.putInt("totalAppLaunchCount", Integer.parseInt(TextUtils.isEmpty(totalLaunchCount) ? "0" : totalLaunchCount) + 1);
        try {
            PackageManager packageManager = context.getPackageManager();
            long firstInstallTime = packageManager.getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // Formatted in the device's default time zone. If the package lookup fails, only the
            // date is skipped and the count is still saved.
            systemData.putString("appInstallDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(firstInstallTime)));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "Package Not Fond Exception : " + e.getMessage());
        }
        put("SystemData", systemData, "persist");
    }

    public void updateOptimizationLevel() {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        PowerManager powerManager = (PowerManager) context.getSystemService("power");
        boolean ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        // Below API 31 the restriction check is skipped and counts as false.
        boolean backgroundRestricted = Build.VERSION.SDK_INT >= 31
                && ((ActivityManager) context.getSystemService("activity")).isBackgroundRestricted();
        String optimizationLevel;
        // Exempt and unrestricted gives "unrestricted", exempt but restricted gives
        // "backgroundRestricted", optimized and restricted gives "restricted", and otherwise
        // "batteryOptimized".
        if (ignoringBatteryOptimizations) {
            optimizationLevel = backgroundRestricted ? "backgroundRestricted" : "unrestricted";
        } else {
            optimizationLevel = backgroundRestricted ? "restricted" : "batteryOptimized";
        }
        systemData.putString("optimizationLevel", optimizationLevel);
        put("SystemData", systemData, "persist");
    }

    /**
     * The putSystem helpers share one pattern: load SystemData, or start an empty one, set a
     * single field, then persist the whole container.
     */
    public void putSystemObject(String key, JsonData value) {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        systemData.putData(key, value);
        put("SystemData", systemData, "persist");
    }

    public void putSystemString(String key, String value) {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        systemData.putString(key, value);
        put("SystemData", systemData, "persist");
    }

    public void putSystemBoolean(String key, boolean value) {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        systemData.putBoolean(key, value);
        put("SystemData", systemData, "persist");
    }

    public void clearSessionData() {
        // Every cached container not in this list is removed along with its stored copy.
        clearExcept(new HashSet<>(Arrays.asList("ConfigData", "ApiAccessTokenContainer", "CurrentLocation",
                "InstallData", "Internal_InstallData", "Internal_SessionData", "NotificationData", "RetailerRulesData",
                "SettingsData", "SystemData", "AppLaunchActionsData", "OneTimeContentData", "ContentRepoData",
                "FirebaseConfigData", "AppApiErrorSuppressionData")));
    }

    public void clearDataExceptBranch() {
        // Same as clearSessionData, but the branch and deep-link containers also survive.
        clearExcept(new HashSet<>(Arrays.asList("ConfigData", "ApiAccessTokenContainer", "CurrentLocation",
                "InstallData", "Internal_InstallData", "Internal_SessionData", "NotificationData", "RetailerRulesData",
                "SettingsData", "SystemData", "AppLaunchActionsData", "OneTimeContentData", "ContentRepoData",
                "Internal_BranchReferringParamData", "AppApiErrorSuppressionData", "FirebaseConfigData",
                "Internal_DeferredDeepLinkData", "DeepLinkData", "BranchParamData")));
    }

    public void clearPageData() {
        // pageKeys itself is not emptied, so a later call visits these keys again.
        for (String key : pageKeys) {
            remove(key);
        }
    }

    /**
     * Builds a copy of the container whose list at path holds only the selected items, in
     * selectedIds order. Example: items with idKey codes "A1" and "B2", selected ["a1","zz",""],
     * give the A1 item, a placeholder with id and name "zz", and a blank placeholder. The copy is
     * stored under prefix plus the container name with scope "no". Returns false if path, prefix
     * or idKey is empty, the container is missing, or no ids are given.
     */
    public boolean saveSelectedItems(String prefix, String path, String idKey, ArrayList selectedIds) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String containerName = path.split("\\.")[0];
        JsonData container = getData(containerName);
        if (container != null && !TextUtils.isEmpty(prefix) && !TextUtils.isEmpty(idKey) && selectedIds.size() != 0) {
            List<JsonData> selectedItems = new ArrayList<>();
            List<JsonData> items = getList(path);
            HashMap<String, JsonData> itemsById = new HashMap<>();
            for (JsonData item : items) {
                // Keys are upper-cased so matching ignores case; when two items share an id, the
                // later one wins.
                itemsById.put(item.getStringValue(idKey).toUpperCase(), item);
            }
            // When the list at path is empty, the result's list is set to empty.
            if (selectedIds.size() > 0 && items.size() > 0) {
                for (String id : (ArrayList<String>) selectedIds) {
                    if (itemsById.containsKey(id.toUpperCase())) {
                        selectedItems.add(itemsById.get(id.toUpperCase()));
                        continue;
                    }
                    if (id.equalsIgnoreCase("")) {
                        JsonData placeholder = new JsonData();
                        placeholder.putString("id", "");
                        placeholder.putString("image", "");
                        placeholder.putString("name", "");
                        selectedItems.add(placeholder);
                        continue;
                    }
                    // unknown ids get a placeholder entry named after the id
                    JsonData placeholder = new JsonData();
                    placeholder.putString("id", id);
                    placeholder.putString("image", "");
                    placeholder.putString("name", id);
                    selectedItems.add(placeholder);
                }
            }
            String resultKey = prefix + containerName;
            // Round-tripping through toString makes the container a separate object, so
            // setListAtPath does not alter the stored one.
            JsonData result = new JsonData(container.toString());
            result.setListAtPath(path, selectedItems);
            put(resultKey, result, "no");
            return true;
        }
        return false;
    }

    /**
     * Scope is recorded only on first load and only when none is known yet: "persist" if the value
     * came from default prefs, "secure" if it came from SecureStorage.
     */
    public JsonData getData(String key) {
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        JsonData data = loadFromPrefs(key);
        if (!scopes.containsKey(key) && data != null) {
            scopes.put(key, "persist");
        }
        if (data == null) {
            data = loadSecure(key);
            if (!scopes.containsKey(key) && data != null) {
                scopes.put(key, "secure");
            }
        }
        if (data != null) {
            cache.put(key, data);
            return data;
        }
        return null;
    }

    /**
     * Returns the live static map, so changes made through it bypass scopes and notifications.
     */
    public Map<String, JsonData> getCache() {
        return cache;
    }

    public String getValue(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        if (path.contains("${selected}")) {
            // "${selected}" placeholders are expanded by VariableStore before the container is
            // resolved.
            path = VariableStore.getInstance().expandSelected(path);
        }
        String containerName = path.split("\\.")[0];
        // "SessionData.token" is answered by getSessionValue("token").
        if (containerName.startsWith("SessionData")) {
            return getSessionValue(path.substring(path.indexOf(".") + 1));
        }
        JsonData data = getData(containerName);
        if (data != null) {
            // The full path, including the container name, goes to getStringValue.
            return data.getStringValue(path);
        }
        return "";
    }

    public List getList(String path) {
        ArrayList list = new ArrayList<>();
        if (TextUtils.isEmpty(path)) {
            return list;
        }
        if (path.contains("${selected}")) {
            path = VariableStore.getInstance().expandSelected(path);
        }
        String containerName = path.split("\\.")[0];
        JsonData data = getData(containerName);
        if (data != null) {
            // Only the leading "Container." is stripped before the list lookup.
            return data.getDataListByPath(path.substring(path.indexOf(".") + 1));
        }
        return list;
    }

    public String getPermissionStatus(String permission) {
        switch (permission) {
            case "location":
                // String concatenation turns a null location into "null".
                return "" + CoreLocationManager.getLocation(context);
            case "isPrecise":
                return CoreLocationManager.isLocationPrecise(context) ? "1" : "0";
            case "isAppTrackingAllowed":
                return TrackingConsent.isTrackingAllowed(context) ? "1" : "0";
            default:
                return "";
        }
    }

    public JsonData loadFromPrefs(String key) {
        // Checks the cache first, so a cached value hides the stored one.
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        JsonData data = new JsonData(defaultSharedPreferences.getString(key, null));
        if (data.toString() != null) {
            cache.put(key, data);
            return data;
        }
        return null;
    }

    public JsonData getProjectData(JsonData contentRepo) {
        // Callers get an empty JsonData instead of null when there is no project data.
        JsonData empty = new JsonData();
        if (contentRepo == null) {
            contentRepo = getData("ContentRepoData");
        }
        return contentRepo != null && contentRepo.hasKey("projectData") ? contentRepo.getObject("projectData") : empty;
    }

    /**
     * Reads through SecureStorage, defaulting to "", and caches the result.
     */
    public JsonData loadSecure(String key) {
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        JsonData data = new JsonData(getPrefsHelper(context).getString(key, ""));
        if (data.toString() != null) {
            cache.put(key, data);
            return data;
        }
        return null;
    }

    /**
     * Created once with the first context passed; later context arguments are ignored.
     */
    public SecureStorage getPrefsHelper(Context context) {
        if (prefsHelper == null) {
            prefsHelper = new SecureStorage(context);
        }
        return prefsHelper;
    }

    /**
     * Entries in Internal_SessionData are objects with "value" and an optional "expiry". An
     * expired entry is dropped and the container is put again with scope "no", so the removal
     * stays in memory only.
     */
    public String getSessionValue(String key) {
        JsonData sessionData = getInstance().getData("Internal_SessionData");
        if (sessionData == null) {
            return "";
        }
        JsonData entry = sessionData.getObject(key);
        if (entry == null) {
            return "";
        }
        if (getInstance().isExpired(entry)) {
            sessionData.removeKey(key);
            getInstance().put("Internal_SessionData", sessionData, "no");
            return "";
        }
        return entry.getStringOrEmpty("value");
    }

    /**
     * Adds "now" without calling put, so nothing is written to storage.
     */
    public JsonData getSystemDataWithNow() {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        systemData.putString("now", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return systemData;
    }

    public JsonData getSystemDataWithTimestamp() { return getSystemDataWithNow(); }

    public void incrementLoggedInLaunchCount() {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        String countValue = systemData.getStringOrEmpty("loggedInAppLaunchCount");
        int count = Integer.parseInt(TextUtils.isEmpty(countValue) ? "0" : countValue);
        // Counts at most once per init, and only when credentials are set; otherwise the existing
        // count is re-saved unchanged.
        if (ViewUtils2.hasCredentialsSet() && !loggedInCounted) {
            count++;
            loggedInCounted = true;
        }
        systemData.putInt("loggedInAppLaunchCount", count);
        put("SystemData", systemData, "persist");
    }

    /**
     * Order matters: the context comes first, and the cache is cleared before SystemData is
     * rebuilt from storage. Clearing pendingMessages last discards any notifications queued by the
     * puts above while events were disabled.
     */
    public void init(Context appContext) {
        context = appContext;
        cache.clear();
        loggedInCounted = false;
        launchCounted = false;
        initSystemData();
        recordAppLaunch();
        incrementLoggedInLaunchCount();
        loadDefaultLaunchActions(appContext);
        updateOptimizationLevel();
        updateCoreVersion();
        pendingMessages.clear();
    }

    /**
     * expiry holds epoch milliseconds as a string, e.g. "1000", which has already passed. A null
     * entry or a missing expiry never expires.
     */
    public boolean isExpired(JsonData data) {
        if (TextUtils.isEmpty(data != null ? data.getStringOrEmpty("expiry") : "")) {
            return false;
        }
        long expiry = Long.parseLong(data.getStringOrEmpty("expiry"));
        return new Date().getTime() >= expiry;
    }

    public void putWithCurrentScope(String key, JsonData data) {
        // A key with no recorded scope falls back to "no", so it stays in memory only.
        put(key, data, scopes.containsKey(key) ? scopes.get(key) : "no");
    }

    private abstract static class SingletonHolder {
        /**
         * Created once, when the holder class is first initialized on the first getInstance call.
         */
        public static final DataManager INSTANCE = new DataManager();
    }

    /**
     * Registered by initSystemData; when "OnModulesInit" fires, each module from ModuleLoader
     * receives updateDataOnStart with the context saved at registration.
     */
    private static class ModuleInitTask implements EventTask {
        private Context context;

        public ModuleInitTask(Context context) {
            this.context = context;
        }

        private void updateModule(IPermissionModule module) {
            module.updateDataOnStart(context);
        }

        @Override
        public void onEvent() {
            ModuleLoader.Companion.getModules().forEach(module -> updateModule(module));
        }
    }
}
