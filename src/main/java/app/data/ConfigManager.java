/*
 * Builds application configurations from the bundled config.xml asset and from project data, picks
 * one as the selected configuration, and persists it under "ConfigData" through DataManager. All
 * state sits in ConfigManager's static fields, and the nested ConfigStore does the work. init must
 * run first: it sets the application context and creates the listener set, configuration map and
 * expression map. Until then, reading those fields throws an uninitialized-property exception.
 * init then calls mergeAndPersist, which parses config.xml, selects a configuration from the debug
 * flag and a stored preference, and saves it. loadConfigFromJson later merges values from project
 * data items, re-expands "|~" expressions, saves the result and fires events named after the
 * collected configuration names.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import kotlin.collections.SetsKt;

import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.TemplateUtils;

import com.pdi.common.event.EventManager;

import app.datepicker.ViewUtils2;
import app.format.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.text.StringDecoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import t1.ConfigListener;

import kotlin.text.StringsKt;

import stream.StreamUtil;

/**
 * Holds only static members; the public static methods forward to the single ConfigStore in store.
 */
public abstract class ConfigManager {
    /**
     * Maps a configuration key to its raw "|~" expression text. mergeAndPersist fills it, and
     * loadConfigFromJson replays it so those keys are expanded again after new values arrive. Null
     * until init.
     */
    private static Map expressionParams;
    public static final ConfigStore store;
    /**
     * Configuration id to JsonData, filled by loadXmlConfig with each configuration's configName
     * value as the key. Null until init, which creates it as a LinkedHashMap.
     */
    private static Map applicationConfigs;
    private static Context appContext;
    /**
     * Created empty by init; registerListener adds to it.
     */
    private static Set listeners;
    /**
     * Names of project data items starting with AppConfiguration, collected by parseConfigs;
     * loadConfigFromJson fires events for each. Starts as an empty insertion-ordered set.
     */
    private static Set configNames;
    /**
     * When true, findSelectedConfigId skips the search for a production configuration and goes
     * straight to the stored preference.
     */
    private static boolean debugMode;
    /**
     * Re-entry guard for loadConfigFromJson: set at the start of a load and cleared on each normal
     * return path, so a call made while a load runs does nothing.
     */
    private static boolean loading;
    /**
     * SharedPreferences key under which the chosen configuration id is stored;
     * findSelectedConfigId reads it.
     */
    private static final String selectedConfigIdKey;

    static {
        ConfigStore configStore = new ConfigStore(null);
        store = configStore;
        configNames = new LinkedHashSet();
        selectedConfigIdKey = "DpcServerConfigurationController.selectedConfigId";
    }

    public static final Map getExpressionParams() {
        return expressionParams;
    }

    public static final void setExpressionParams(Map map) {
        expressionParams = map;
    }

    public static final Map getApplicationConfigs() {
        return applicationConfigs;
    }

    public static final void setApplicationConfigs(Map map) {
        applicationConfigs = map;
    }

    public static final Context getAppContext() {
        return appContext;
    }

    public static final void setAppContext(Context context) {
        appContext = context;
    }

    public static final Set getListeners() {
        return listeners;
    }

    public static final void setListeners(Set set) {
        listeners = set;
    }

    public static final Set getConfigNames() {
        return configNames;
    }

    public static final void setConfigNames(Set set) {
        configNames = set;
    }

    public static final boolean isDebugMode() {
        return debugMode;
    }

    public static final void setDebugMode(boolean z) {
        debugMode = z;
    }

    public static final boolean isLoading() {
        return loading;
    }

    public static final void setLoading(boolean z) {
        loading = z;
    }

    public static final String getSelectedConfigIdKey() {
        return selectedConfigIdKey;
    }

    public static final void addListener(ConfigListener configListener) {
        store.registerListener(configListener);
    }

    /**
     * Returns the persisted ConfigData, or a new empty object when none is stored.
     */
    public static final JsonData getConfigData() {
        return store.loadConfigData();
    }

    /**
     * Resolves the selected configuration on every call, so this can throw when no configuration
     * can be found.
     */
    public static final String getConfigValue(String str) {
        return store.getConfigValue(str);
    }

    /**
     * Passing null makes the store read the list from project data instead.
     */
    public static final void loadConfigFromJson(List list) {
        store.loadConfigFromJson(list);
    }

    /**
     * Holds no fields of its own: every method reads and writes ConfigManager's static fields, so
     * the single instance in store only groups the logic.
     */
    public static final class ConfigStore {
        private ConfigStore() {
        }

        public /* synthetic */ ConfigStore(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Default-argument bridge: when bit 0 of the mask is set, the list becomes null, which
         * makes loadConfigFromJson read project data.
         */
        public static /* synthetic */ void loadConfigFromJson$default(ConfigStore configStore, List list, int i, Object obj) {
            if ((i & 1) != 0) {
                list = null;
            }
            configStore.loadConfigFromJson(list);
        }

        /**
         * Loads the app data for the stored context and returns the children of its projectData
         * object, or null when that object is absent. Throws if init has not set the context.
         */
        private final List readProjectData() {
            AppDataLoader.Companion loader = AppDataLoader.Companion;
            Context context;
            // parseInt("0") is zero, so the context is taken from the static field.
            if (Integer.parseInt("0") != 0) {
                context = null;
            } else {
                context = ConfigManager.appContext;
                if (context == null) {
                    // This call throws, so the null assignment after it is not reached; the same
                    // pattern guards every static field read below.
                    Intrinsics.throwUninitializedPropertyAccessException("mContext");
                    context = null;
                }
            }
            JsonData projectData = loader.loadProjectData(context).getObject("projectData");
            if (projectData != null) {
                return projectData.getChildren();
            }
            return null;
        }

        /**
         * Outside debug mode, returns the key of the first configuration whose looked-up value,
         * lowercased, equals production. Otherwise, or when none matches, it returns the id stored
         * in the default SharedPreferences. For example, with configurations {A: production, B:
         * staging}, a release build gets A, and a debug build gets the stored id or B.
         */
        private final String findSelectedConfigId() {
            String configId;
            if (!isDebug()) {
                Map configs = ConfigManager.applicationConfigs;
                if (configs == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mApplicationConfigurationMap");
                    configs = null;
                }
                // Entries are visited in the insertion order of the map created by init, so the
                // earliest production entry wins.
                Iterator<Map.Entry> it = configs.entrySet().iterator();
                while (true) {
                    boolean z = false;
                    if (!it.hasNext()) {
                        break;
                    }
                    Map.Entry next = it.next();
                    ConfigStore configStore = Integer.parseInt("0") != 0 ? null : ConfigManager.store;
                    Object value = next.getValue();
                    if (Integer.parseInt("0") != 0) {
                        value = null;
                    }
                    // Locale.ROOT keeps the comparison independent of the device locale, so
                    // Production and PRODUCTION both match.
                    String lowerCase = configStore.getStringValue("", (JsonData) value).toLowerCase(Integer.parseInt("0") != 0 ? null : Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                    if (Intrinsics.areEqual(lowerCase, "production")) {
                        z = true;
                    }
                    if (z) {
                        return (String) next.getKey();
                    }
                }
            }
            Context context = Integer.parseInt("0") != 0 ? null : ConfigManager.appContext;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mContext");
                context = null;
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // falls back to the staging configuration when nothing is stored
            Object str = "";
            if (Integer.parseInt("0") != 0) {
                str = null;
            }
            Map configs2 = ConfigManager.applicationConfigs;
            if (configs2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mApplicationConfigurationMap");
                configs2 = null;
            }
            // There is no break in this loop, so when several configurations are staging, the last
            // one visited becomes the default.
            Iterator<Map.Entry> it2 = configs2.entrySet().iterator();
            while (true) {
                boolean z2 = false;
                if (!it2.hasNext()) {
                    break;
                }
                Map.Entry next2 = it2.next();
                ConfigStore configStore2 = Integer.parseInt("0") != 0 ? null : ConfigManager.store;
                Object value2 = next2.getValue();
                if (Integer.parseInt("0") != 0) {
                    value2 = null;
                }
                Locale locale2 = Integer.parseInt("0") != 0 ? null : Locale.ROOT;
                String lowerCase2 = configStore2.getStringValue("", (JsonData) value2).toLowerCase(locale2);
                Intrinsics.checkNotNullExpressionValue(lowerCase2, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                if (Intrinsics.areEqual(lowerCase2, "staging")) {
                    z2 = true;
                }
                if (z2) {
                    str = next2.getKey();
                }
            }
            try {
                // SharedPreferences.getString throws ClassCastException when the key holds a
                // non-string value; the staging default is used in that case.
                configId = sharedPreferences.getString(getSelectedConfigId(), (String) str);
            } catch (ClassCastException unused) {
                configId = (String) str;
            }
            // An empty result means there is neither a stored id nor a staging configuration, and
            // selection cannot proceed.
            if (StringsKt.equals(configId, "", false)) {
                throw new RuntimeException("no config found");
            }
            Intrinsics.checkNotNull(configId);
            return configId;
        }

        /**
         * Rebuilds the configuration map from config.xml. When any configuration exists, it
         * applies the selected one via replaceWith to either the persisted ConfigData (z true) or
         * a new object (z false) and saves it. It then records each "|~" value in
         * expressionParams, replaces it in the selected configuration with its expanded text, and
         * saves again, so the stored data ends with expanded values.
         */
        private final void mergeAndPersist(boolean z) {
            JsonData dataObject;
            loadXmlConfig();
            Map configs = ConfigManager.applicationConfigs;
            if (configs == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mApplicationConfigurationMap");
                configs = null;
            }
            // With an empty map there is nothing to select and selection would throw, so nothing
            // is saved.
            if (!configs.isEmpty()) {
                JsonData selectedConfig = getSelectedConfig();
                if (z) {
                    dataObject = loadConfigData();
                } else {
                    dataObject = new JsonData();
                }
                dataObject.replaceWith(selectedConfig);
                // First save, taken before the expressions below are expanded; the second save at
                // the end replaces it.
                DataManager dataManager = Integer.parseInt("0") != 0 ? null : DataManager.getInstance();
                dataManager.put("ConfigData", dataObject, "persist");
                Iterator it = Integer.parseInt("0") != 0 ? null : selectedConfig.keys();
                Intrinsics.checkNotNullExpressionValue(it, "keys(...)");
                while (it.hasNext()) {
                    String next = Integer.parseInt("0") != 0 ? null : (String) it.next();
                    String stringOrEmpty = selectedConfig.getStringOrEmpty(next);
                    Intrinsics.checkNotNullExpressionValue(stringOrEmpty, "getString(...)");
                    // values starting with "|~" are expressions: keep the raw form and store the expanded one
                    if (StringsKt.startsWith(stringOrEmpty, "|~", false)) {
                        Map params = ConfigManager.expressionParams;
                        if (params == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("configParamsWithExpressionSet");
                            params = null;
                        }
                        Intrinsics.checkNotNull(next);
                        String expression = selectedConfig.getStringOrEmpty(next);
                        Intrinsics.checkNotNullExpressionValue(expression, "getString(...)");
                        // Keeps the original expression keyed by config key, because the next line
                        // overwrites the value in the configuration with its expansion.
                        params.put(next, expression);
                        selectedConfig.putString(next, TemplateUtils.expandTemplate(selectedConfig.getStringOrEmpty(next)));
                    }
                }
                dataObject.replaceWith(selectedConfig);
                DataManager.getInstance().put("ConfigData", dataObject, "persist");
            }
        }

        /**
         * Bit 0 of the mask forces z to true. init passes z false with mask 1, so its call still
         * merges into the persisted ConfigData.
         */
        static void mergeAndPersist$default(ConfigStore configStore, boolean z, int i, Object obj) {
            configStore.mergeAndPersist((i & 1) != 0 ? true : z);
        }

        /**
         * Opens config.xml and parses its string elements into one JsonData per group in a
         * HashMap. Each non-common group then becomes a configuration: a copy of the common group
         * with that group's values merged on top, stored in applicationConfigs under its
         * configName. Parser and IO errors during parsing are only printed, and the entries read
         * so far are kept. Any other throwable is rethrown as is.
         */
        private final void loadXmlConfig() {
            try {
                Context context;
                if (Integer.parseInt("0") != 0) {
                    context = null;
                } else {
                    context = ConfigManager.appContext;
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mContext");
                        context = null;
                    }
                }
                AssetManager assets = context.getAssets();
                Object[] args = Integer.parseInt("0") != 0 ? null : new Object[1];
                args[0] = "config.xml";
                // the asset is opened through reflection; class and method names are decoded at runtime
                int key = StringDecoder.getKey();
                String className = key * 3 % key != 0 ? StringDecoder.decode("", 95) : "";
                className = StringDecoder.decode(className, 6);
                Class cls = Class.forName(className);
                int key2 = StringDecoder.getKey();
                String methodName = key2 * 2 % key2 == 0 ? "" : StringDecoder.decode("", 40);
                methodName = StringDecoder.decode(methodName, -42);
                Class[] parameterTypes = new Class[1];
                parameterTypes[0] = String.class;
                // The AssetManager is the receiver, and the single String argument is the asset
                // name config.xml; the result is used as an InputStream.
                Object opened = cls.getMethod(methodName, parameterTypes).invoke(assets, args);
                InputStream stream = StreamUtil.buffer((InputStream) opened);
                Intrinsics.checkNotNullExpressionValue(stream, "open(...)");
                XmlPullParserFactory factory = Integer.parseInt("0") != 0 ? null : XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser newPullParser = factory.newPullParser();
                // Namespace-aware parsing with UTF-8 input.
                newPullParser.setInput(stream, "UTF-8");
                HashMap map = new HashMap();
                try {
                    int eventType = newPullParser.getEventType();
                    String entryName = "";
                    String text = "";
                    // Each START_TAG clears the pending name and text, and TEXT keeps the latest
                    // text. At END_TAG a named entry is filed and the name is cleared, so the
                    // closing tag of an enclosing element files nothing.
                    for (; eventType != XmlPullParser.END_DOCUMENT; eventType = newPullParser.next()) {
                        if (eventType == XmlPullParser.START_TAG) {
                            String tagName = newPullParser.getName();
                            Intrinsics.checkNotNullExpressionValue(tagName, "getName(...)");
                            entryName = "";
                            text = "";
                            if (Intrinsics.areEqual("string", tagName)) {
                                // Takes the first attribute whatever its name, so the name must be
                                // the first attribute of each string element.
                                entryName = newPullParser.getAttributeValue(0);
                                Intrinsics.checkNotNullExpressionValue(entryName, "getAttributeValue(...)");
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if (entryName.length() > 0) {
                                if (StringsKt.startsWith(entryName, "", false)) {
                                    // names of the form x_config_key belong to one configuration, others are common
                                    int first = StringsKt.indexOf(entryName, "_", 0, false);
                                    // Example: for a_prod_base_url, first is 1 and second is 6,
                                    // giving group prod and key base_url. For api_key, second is
                                    // -1, so the whole name goes to common; a name without an
                                    // underscore also gives -1 and goes to common.
                                    int second = StringsKt.indexOf(entryName, "_", first + 1, false);
                                    if (second > 0) {
                                        String strSubstring2 = entryName.substring(first + 1, second);
                                        Intrinsics.checkNotNullExpressionValue(strSubstring2, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                                        String strSubstring3 = entryName.substring(second + 1);
                                        Intrinsics.checkNotNullExpressionValue(strSubstring3, "this as java.lang.String).substring(startIndex)");
                                        addXmlEntry(strSubstring2, strSubstring3, text, map);
                                    } else {
                                        addXmlEntry("common", entryName, text, map);
                                    }
                                } else {
                                    addXmlEntry("common", entryName, text, map);
                                }
                            }
                            entryName = "";
                        } else if (eventType == XmlPullParser.TEXT) {
                            text = newPullParser.getText();
                            Intrinsics.checkNotNullExpressionValue(text, "getText(...)");
                        }
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Common values are the base of every configuration. The common group is removed
                // so it never becomes a configuration of its own, and with only common entries no
                // configuration is added.
                if (!map.isEmpty()) {
                    JsonData dataObject = (JsonData) map.get("common");
                    if (dataObject == null) {
                        dataObject = new JsonData();
                    }
                    map.remove("common");
                    Iterator it = (Integer.parseInt("0") != 0 ? null : map).entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        // Each group starts from dataObject.copy() of the common values, and the
                        // group's own values are merged onto that.
                        JsonData dataObjectCopy = Integer.parseInt("0") != 0 ? null : dataObject.copy();
                        dataObjectCopy.mergeFrom((JsonData) entry.getValue());
                        ConfigStore configStore = Integer.parseInt("0") != 0 ? null : ConfigManager.store;
                        Intrinsics.checkNotNull(dataObjectCopy);
                        // The id is the configName value after merging, so two groups with the
                        // same configName map to one id and the later one put replaces the
                        // earlier.
                        String stringValue = configStore.getStringValue("configName", dataObjectCopy);
                        Map configs = ConfigManager.applicationConfigs;
                        if (configs == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mApplicationConfigurationMap");
                            configs = null;
                        }
                        if (Integer.parseInt("0") == 0) {
                            configs.put(stringValue, dataObjectCopy);
                        }
                    }
                }
            } catch (Throwable t) {
                // sneakyThrow rethrows the original throwable, checked or not, without wrapping
                // it.
                throw sneakyThrow(t);
            }
        }

        /**
         * Builds the expression "|~ StaticContent.<name>.<configName>.Settings ~|" from the item
         * name and the selected configuration's configName, parses it with parsePageData and
         * applies the result to dataObject via replaceWith. For example, item AppConfigurationMain
         * with configName Prod gives "|~ StaticContent.AppConfigurationMain.Prod.Settings ~|".
         * Each call resolves the selected configuration, so it can throw when none exists.
         */
        private final void addConfigName(JsonData dataObject, String str) {
            String pageName = Integer.parseInt("0") != 0 ? "" : StringsKt.replace("|~ StaticContent.CONFIGPAGENAME.ENVIRONMENTNAME.Settings ~|", "CONFIGPAGENAME", str, false);
            String environmentName = getStringValue$default(Integer.parseInt("0") != 0 ? null : this, "configName", null, 2, null);
            String replace$default = StringsKt.replace(pageName, "ENVIRONMENTNAME", environmentName, false);
            dataObject.replaceWith(ViewUtils2.parsePageData(replace$default));
        }

        /**
         * Files one value under group str, creating that group's JsonData the first time it is
         * used. Underscores are removed from the key, so base_url is stored as baseurl.
         */
        private final void addXmlEntry(String str, String str2, String str3, HashMap map) {
            String strReplace$default = StringsKt.replace(str2, "_", "", false);
            JsonData dataObject = (JsonData) map.get(str);
            if (dataObject == null) {
                dataObject = new JsonData();
            }
            dataObject.putString(strReplace$default, str3);
            map.put(str, dataObject);
        }

        /**
         * Throws if init has not created the listener set. init creates a LinkedHashSet, so
         * registering the same listener twice keeps one entry.
         */
        public final void registerListener(ConfigListener listener) {
            Intrinsics.checkNotNullParameter(listener, "listener");
            Set set = ConfigManager.listeners;
            if (set == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mListeners");
                set = null;
            }
            set.add(listener);
        }

        /**
         * Never returns null; an absent ConfigData yields a new empty JsonData, which is not
         * stored.
         */
        public final JsonData loadConfigData() {
            JsonData data = DataManager.getInstance().getData("ConfigData");
            if (data != null) {
                return data;
            }
            return new JsonData();
        }

        /**
         * Mask 2 makes getStringValue$default use the selected configuration, so each call re-runs
         * the selection and can throw "no config found".
         */
        public final String getConfigValue(String key) {
            Intrinsics.checkNotNullParameter(key, "key");
            return getStringValue$default(this, key, null, 2, null);
        }

        /**
         * Reads the key through getStringOrEmpty; the non-null check throws if that returns null.
         */
        public final String getStringValue(String key, JsonData config) {
            Intrinsics.checkNotNullParameter(key, "key");
            if (Integer.parseInt("0") == 0) {
                Intrinsics.checkNotNullParameter(config, "config");
            }
            String stringOrEmpty = Integer.parseInt("0") != 0 ? null : config.getStringOrEmpty(key);
            Intrinsics.checkNotNullExpressionValue(stringOrEmpty, "getString(...)");
            return stringOrEmpty;
        }

        /**
         * Resolves the id before the empty-map check, so an exception from findSelectedConfigId
         * comes first. An id that is not in the map falls back to the entry keyed exactly Staging;
         * if that is absent too, checkNotNull throws. Example: a stored id Old with map {Staging,
         * Prod} returns the Staging entry.
         */
        public final JsonData getSelectedConfig() {
            String strFindSelectedConfigId = findSelectedConfigId();
            Map configs = ConfigManager.applicationConfigs;
            if (configs == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mApplicationConfigurationMap");
                configs = null;
            }
            if (configs.keySet().size() <= 0) {
                throw new RuntimeException("no config found");
            }
            if (configs.containsKey(strFindSelectedConfigId)) {
                Object obj = configs.get(strFindSelectedConfigId);
                Intrinsics.checkNotNull(obj);
                return (JsonData) obj;
            }
            Object obj2 = configs.get("Staging");
            Intrinsics.checkNotNull(obj2);
            return (JsonData) obj2;
        }

        /**
         * Returns the preference key constant, not the selected id itself.
         */
        public final String getSelectedConfigId() {
            return ConfigManager.selectedConfigIdKey;
        }

        /**
         * Keeps the application context rather than the given one, sets the debug flag, and
         * replaces the listener set, configuration map and expression map with new empty ones,
         * dropping earlier contents. It then loads config.xml and merges the selection into the
         * persisted ConfigData. Every other ConfigStore path depends on the state set here.
         */
        public final void init(Context context, boolean z) {
            Intrinsics.checkNotNullParameter(context, "context");
            Context applicationContext = Integer.parseInt("0") != 0 ? null : context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            if (Integer.parseInt("0") == 0) {
                ConfigManager.setAppContext(applicationContext);
                ConfigManager.setDebugMode(z);
            }
            LinkedHashSet listeners = Integer.parseInt("0") != 0 ? null : new LinkedHashSet();
            LinkedHashMap map = null;
            if (Integer.parseInt("0") == 0) {
                ConfigManager.setListeners(listeners);
                // The local map is reused: first as the configuration map, then replaced by a
                // second LinkedHashMap used for expressions.
                map = new LinkedHashMap();
            }
            if (Integer.parseInt("0") == 0) {
                ConfigManager.setApplicationConfigs(map);
                map = new LinkedHashMap();
            }
            if (Integer.parseInt("0") == 0) {
                ConfigManager.setExpressionParams(map);
            }
            mergeAndPersist$default(this, false, 1, null);
        }

        public final boolean isDebug() {
            return ConfigManager.debugMode;
        }

        /**
         * Reads the list from project data when none is given, and returns early on a null or
         * empty list. If parseConfigs yields values, the configurations are rebuilt from
         * config.xml into new ConfigData. The new values are then merged in, expressions are
         * expanded, and the result is written into the selected configuration and persisted.
         * Events follow for each collected configuration name.
         */
        public final void loadConfigFromJson(List list) {
            Logger.d("ConfigurationManag", "loadConfigFromJson called");
            if (!ConfigManager.isLoading()) {
                ConfigManager.setLoading(true);
                if (list == null) {
                    list = readProjectData();
                }
                Collection list2 = (Collection) list;
                if (list2 == null || list2.isEmpty()) {
                    ConfigManager.setLoading(false);
                    return;
                }
                JsonData dataObjectParseConfigs = parseConfigs(list);
                if (dataObjectParseConfigs != null) {
                    if (!dataObjectParseConfigs.isEmpty()) {
                        JsonData configData;
                        if (Integer.parseInt("0") != 0) {
                            configData = null;
                        } else {
                            // Rebuilds from config.xml with a new base (z false), so the data
                            // loaded next holds only the selected configuration, not values
                            // persisted earlier.
                            mergeAndPersist(false);
                            configData = loadConfigData();
                        }
                        boolean updated = false;
                        Iterator it = dataObjectParseConfigs.keys();
                        while (it.hasNext()) {
                            String next = Integer.parseInt("0") != 0 ? null : (String) it.next();
                            String stringOrEmpty = dataObjectParseConfigs.getStringOrEmpty(next);
                            AppDataLoader.Companion companion = AppDataLoader.Companion;
                            Intrinsics.checkNotNull(stringOrEmpty);
                            // Each incoming value passes through decodeIfClosed before it is
                            // compared with the stored one.
                            String strDecodeIfClosed = companion.decodeIfClosed(stringOrEmpty);
                            // updated becomes true only when an existing key gets a different
                            // value; new keys are added without counting as an update.
                            if (configData.hasKey(next)) {
                                if (!configData.getStringOrEmpty(next).equals(strDecodeIfClosed)) {
                                    configData.putString(next, strDecodeIfClosed);
                                    updated = true;
                                }
                            } else {
                                configData.putString(next, strDecodeIfClosed);
                            }
                        }
                        Iterator it2 = configData.keys();
                        Intrinsics.checkNotNullExpressionValue(it2, "keys(...)");
                        while (it2.hasNext()) {
                            String next2 = Integer.parseInt("0") != 0 ? null : (String) it2.next();
                            String stringOrEmpty2 = configData.getStringOrEmpty(next2);
                            Intrinsics.checkNotNullExpressionValue(stringOrEmpty2, "getString(...)");
                            // Expands any value still in "|~" form after the merge.
                            if (StringsKt.startsWith(stringOrEmpty2, "|~", false)) {
                                configData.putString(next2, TemplateUtils.expandTemplate(configData.getStringOrEmpty(next2)));
                            }
                        }
                        JsonData selectedConfig = Integer.parseInt("0") != 0 ? null : getSelectedConfig();
                        selectedConfig.replaceWith(configData);
                        Map params = ConfigManager.expressionParams;
                        if (params == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("configParamsWithExpressionSet");
                            params = null;
                        }
                        // Replays every saved expression, so for keys that were expressions in
                        // config.xml the expanded expression replaces any value from project data.
                        for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                            selectedConfig.putString((String) entry.getKey(), TemplateUtils.expandTemplate((String) entry.getValue()));
                        }
                        Map configs = ConfigManager.applicationConfigs;
                        if (configs == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mApplicationConfigurationMap");
                            configs = null;
                        }
                        if (Integer.parseInt("0") == 0) {
                            // Stored back under a freshly resolved id, so the map entry for the
                            // current selection holds the merged values.
                            configs.put(findSelectedConfigId(), selectedConfig);
                        }
                        if (Integer.parseInt("0") == 0) {
                            configData.replaceWith(selectedConfig);
                        }
                        DataManager dataManagerInstance = Integer.parseInt("0") != 0 ? null : DataManager.getInstance();
                        if (Integer.parseInt("0") == 0) {
                            dataManagerInstance.put("ConfigData", configData, "persist");
                        }
                        // For each collected name N, fires NConfigAvailable, and also
                        // NConfigUpdate when an existing value changed; for example
                        // AppConfigurationMain gives AppConfigurationMainConfigAvailable.
                        for (Object name : Integer.parseInt("0") != 0 ? null : ConfigManager.getConfigNames()) {
                            String str = (String) name;
                            EventManager.executeEvent(str + "ConfigAvailable");
                            if (updated) {
                                EventManager.executeEvent(str + "ConfigUpdate");
                            }
                        }
                        ConfigManager.setConfigNames(SetsKt.plus(ConfigManager.getConfigNames(), (Iterable) ConfigManager.getConfigNames()));
                        ConfigManager.setLoading(false);
                        return;
                    }
                }
                ConfigManager.setLoading(false);
            }
        }

        /**
         * Each item is cast to JsonData, so any other element type throws. Names starting with
         * AppConfiguration are loaded into ContentManager and added to configNames. addConfigName
         * runs for every item, applying each item's settings expression to the same result object
         * in turn.
         */
        private final JsonData parseConfigs(List list) {
            JsonData dataObject2 = new JsonData();
            for (Object next : list) {
                JsonData dataObject = Integer.parseInt("0") != 0 ? null : (JsonData) next;
                String stringOrEmpty = dataObject.getStringOrEmpty("name");
                Intrinsics.checkNotNull(stringOrEmpty);
                if (StringsKt.startsWith(Integer.parseInt("0") != 0 ? null : stringOrEmpty, "AppConfiguration", false)) {
                    ContentManager.getInstance().loadElement(stringOrEmpty, dataObject);
                    // SetsKt.plus returns a new set, so configNames is replaced rather than
                    // changed in place.
                    ConfigManager.setConfigNames(SetsKt.plus(ConfigManager.getConfigNames(), stringOrEmpty));
                }
                addConfigName(dataObject2, stringOrEmpty);
            }
            return dataObject2;
        }

        // mask bit 2: use the selected configuration when none is given
        public static /* synthetic */ String getStringValue$default(ConfigStore configStore, String key, JsonData dataObject, int i, Object obj) {
            ConfigStore configStore2;
            if ((i & 2) != 0) {
                if (Integer.parseInt("0") != 0) {
                    configStore2 = null;
                } else {
                    configStore2 = configStore;
                }
                dataObject = configStore2.getSelectedConfig();
                if (Integer.parseInt("0") == 0) {
                    configStore = configStore2;
                }
            }
            // Without mask bit 2, the caller's dataObject is used as given.
            return configStore.getStringValue(key, dataObject);
        }

        // rethrows checked exceptions without declaring them
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
