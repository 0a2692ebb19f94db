/*
 * Implements IDataManager over the DataManager singleton and uses JsonMapConverter to convert maps
 * to JsonData and back. Each write method picks a store: the current scope, a named cache type, a
 * non-persisted put, preferences or typed system keys. Reads that return maps never return null
 * and give an empty map instead. String and list reads fail through the Kotlin null checks if
 * DataManager returns null. System data lives under the cache key "SystemData", which
 * getSystemData and the fallback path of updateSystemData read and write through get and put.
 */
package app.bridge;

import app.data.DataManager;
import app.data.JsonData;

import com.pdi.common.data.IDataManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class CacheDataManager implements IDataManager {
    @Override
    public void put(String key, Map map) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Writes into DataManager's current scope, while the three-argument put names the cache
        // type explicitly. A null map is stored as an empty JsonData.
        DataManager.getInstance().putWithCurrentScope(key, JsonMapConverter.toJsonWrapper(map));
    }

    @Override
    public void put(String key, Map map, String cacheType) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        DataManager.getInstance().put(key, JsonMapConverter.toJsonWrapper(map), cacheType);
    }

    @Override
    public Map get(String key) {
        Map<String, Object> map;
        Intrinsics.checkNotNullParameter(key, "key");
        JsonData data = DataManager.getInstance().getData(key);
        // A missing key gives a new empty HashMap. toMap itself never returns null, so the second
        // test only guards the assignment.
        return (data == null || (map = JsonMapConverter.toMap(data)) == null) ? new HashMap() : map;
    }

    @Override
    public Map getCache() {
        // LinkedHashMap keeps the cache's iteration order. Each value is converted by toMap, so an
        // entry without a JSON object becomes an empty map.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (Map.Entry<String, JsonData> entry : DataManager.getInstance().getCache().entrySet()) {
            linkedHashMap.put(entry.getKey(), JsonMapConverter.toMap(entry.getValue()));
        }
        return linkedHashMap;
    }

    @Override
    public String getGenericPathValue(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        String value = DataManager.getInstance().getValue(path);
        Intrinsics.checkNotNullExpressionValue(value, "getGenericPathValue(...)");
        return value;
    }

    @Override
    public List getPathDataList(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        List list = DataManager.getInstance().getList(path);
        Intrinsics.checkNotNullExpressionValue(list, "getPathDataList(...)");
        return list;
    }

    @Override
    public Map getPersistentData(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        JsonData dataObjectLoadFromPrefs = DataManager.getInstance().loadFromPrefs(key);
        // Reads the key from preferences; a missing entry becomes an empty map through toMap.
        return JsonMapConverter.toMap(dataObjectLoadFromPrefs);
    }

    @Override
    public Map getProjectData(Map map) {
        // The query map goes to DataManager as JsonData, and the JsonData it returns is converted
        // back, with null becoming an empty map.
        JsonData projectData = DataManager.getInstance().getProjectData(JsonMapConverter.toJsonWrapper(map));
        return JsonMapConverter.toMap(projectData);
    }

    @Override
    public Map getSecureData(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        JsonData dataObjectLoadSecure = DataManager.getInstance().loadSecure(key);
        return JsonMapConverter.toMap(dataObjectLoadSecure);
    }

    @Override
    public String getSessionDataValue(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        String sessionValue = DataManager.getInstance().getSessionValue(path);
        Intrinsics.checkNotNullExpressionValue(sessionValue, "getSessionDataValue(...)");
        return sessionValue;
    }

    @Override
    public Map getSystemData() {
        Map map = get("SystemData");
        // get never returns null, so a mutable copy is always made, and callers can change it
        // without touching the map that get produced.
        Map mapNormalizeMap = map != null ? MapsKt.toMutableMap(map) : null;
        return mapNormalizeMap == null ? new HashMap() : mapNormalizeMap;
    }

    @Override
    public void putWithoutUiChange(String key, Map map) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Stored through putNoPersist instead of putWithCurrentScope.
        DataManager.getInstance().putNoPersist(key, JsonMapConverter.toJsonWrapper(map));
    }

    @Override
    public void remove(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        DataManager.getInstance().remove(key);
    }

    @Override
    public void removeAndUpdateViews(String key, String cacheType) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        // Delegates to DataManager.updateScope with the key and cache type.
        DataManager.getInstance().updateScope(key, cacheType);
    }

    @Override
    public void removePersistentData(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        DataManager.getInstance().removeFromPrefs(key);
    }

    @Override
    public void removeSystemData(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        DataManager.getInstance().removeSystemKey(key);
    }

    @Override
    public void updateSystemData(String key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        // Map, String and Boolean values go to typed DataManager setters. Any other type is placed
        // in the SystemData map, and the whole map is written back with put. For example,
        // updateSystemData("count", 3) reads SystemData, sets count to 3 and stores the map again.
        if (value instanceof Map) {
            DataManager.getInstance().putSystemObject(key, JsonMapConverter.toJsonWrapper((Map) value));
            return;
        }
        if (value instanceof String) {
            DataManager.getInstance().putSystemString(key, (String) value);
            return;
        }
        if (value instanceof Boolean) {
            DataManager.getInstance().putSystemBoolean(key, (Boolean) value);
            return;
        }
        Map systemData = MapsKt.toMutableMap(get("SystemData"));
        systemData.put(key, value);
        put("SystemData", systemData);
    }
}
