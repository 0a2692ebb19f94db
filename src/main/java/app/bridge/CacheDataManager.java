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

/**
 * Maps IDataManager onto the DataManager singleton. Maps are wrapped as JsonData on the way in and
 * converted back to maps on the way out.
 */
public final class CacheDataManager implements IDataManager {
    @Override
    public void put(String str, Map map) {
        Intrinsics.checkNotNullParameter(str, "key");
        // A null map is wrapped as an empty JsonData, so it is stored as an empty object under the
        // current scope.
        DataManager.getInstance().putWithCurrentScope(str, JsonMapConverter.toJsonWrapper(map));
    }

    @Override
    public void put(String str, Map map, String str2) {
        Intrinsics.checkNotNullParameter(str, "key");
        Intrinsics.checkNotNullParameter(str2, "cacheType");
        // Unlike the two-argument put, this stores the value under the given cacheType rather than
        // the current scope.
        DataManager.getInstance().put(str, JsonMapConverter.toJsonWrapper(map), str2);
    }

    @Override
    public Map get(String str) {
        Map<String, Object> map;
        Intrinsics.checkNotNullParameter(str, "key");
        JsonData data = DataManager.getInstance().getData(str);
        // A missing key and an entry without a JSON object both give a fresh empty HashMap, so
        // this never returns null.
        return (data == null || (map = JsonMapConverter.toMap(data)) == null) ? new HashMap() : map;
    }

    @Override
    public Map getCache() {
        // LinkedHashMap keeps the order in which DataManager's cache yields its entries.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (Map.Entry<String, JsonData> entry : DataManager.getInstance().getCache().entrySet()) {
            linkedHashMap.put(entry.getKey(), JsonMapConverter.toMap(entry.getValue()));
        }
        return linkedHashMap;
    }

    @Override
    public String getGenericPathValue(String str) {
        Intrinsics.checkNotNullParameter(str, "path");
        String value = DataManager.getInstance().getValue(str);
        Intrinsics.checkNotNullExpressionValue(value, "getGenericPathValue(...)");
        return value;
    }

    @Override
    public List getPathDataList(String str) {
        Intrinsics.checkNotNullParameter(str, "path");
        List list = DataManager.getInstance().getList(str);
        Intrinsics.checkNotNullExpressionValue(list, "getPathDataList(...)");
        return list;
    }

    @Override
    public Map getPersistentData(String str) {
        Intrinsics.checkNotNullParameter(str, "key");
        JsonData dataObjectLoadFromPrefs = DataManager.getInstance().loadFromPrefs(str);
        // toMap turns a null load result into an empty map.
        return JsonMapConverter.toMap(dataObjectLoadFromPrefs);
    }

    @Override
    public Map getProjectData(Map map) {
        JsonData projectData = DataManager.getInstance().getProjectData(JsonMapConverter.toJsonWrapper(map));
        return JsonMapConverter.toMap(projectData);
    }

    @Override
    public Map getSecureData(String str) {
        Intrinsics.checkNotNullParameter(str, "key");
        JsonData dataObjectLoadSecure = DataManager.getInstance().loadSecure(str);
        return JsonMapConverter.toMap(dataObjectLoadSecure);
    }

    @Override
    public String getSessionDataValue(String str) {
        Intrinsics.checkNotNullParameter(str, "path");
        String sessionValue = DataManager.getInstance().getSessionValue(str);
        Intrinsics.checkNotNullExpressionValue(sessionValue, "getSessionDataValue(...)");
        return sessionValue;
    }

    @Override
    public Map getSystemData() {
        Map map = get("SystemData");
        // get never returns null, so this always produces a mutable copy of the stored SystemData.
        Map mapNormalizeMap = map != null ? MapsKt.toMutableMap(map) : null;
        return mapNormalizeMap == null ? new HashMap() : mapNormalizeMap;
    }

    @Override
    public void putWithoutUiChange(String str, Map map) {
        Intrinsics.checkNotNullParameter(str, "key");
        // This is the same conversion as put, but the value goes through putNoPersist.
        DataManager.getInstance().putNoPersist(str, JsonMapConverter.toJsonWrapper(map));
    }

    @Override
    public void remove(String str) {
        Intrinsics.checkNotNullParameter(str, "key");
        DataManager.getInstance().remove(str);
    }

    @Override
    public void removeAndUpdateViews(String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "key");
        Intrinsics.checkNotNullParameter(str2, "cacheType");
        // The cacheType is passed on to updateScope; this method removes nothing itself.
        DataManager.getInstance().updateScope(str, str2);
    }

    @Override
    public void removePersistentData(String str) {
        Intrinsics.checkNotNullParameter(str, "key");
        DataManager.getInstance().removeFromPrefs(str);
    }

    @Override
    public void removeSystemData(String str) {
        Intrinsics.checkNotNullParameter(str, "key");
        DataManager.getInstance().removeSystemKey(str);
    }

    @Override
    public void updateSystemData(String str, Object obj) {
        Intrinsics.checkNotNullParameter(str, "key");
        Intrinsics.checkNotNullParameter(obj, "value");
        // Maps, strings and booleans each go to their own typed setter.
        if (obj instanceof Map) {
            if (!(obj instanceof Map)) {
                obj = null;
            }
            DataManager.getInstance().putSystemObject(str, JsonMapConverter.toJsonWrapper((Map) obj));
            return;
        }
        if (obj instanceof String) {
            DataManager.getInstance().putSystemString(str, (String) obj);
            return;
        }
        if (obj instanceof Boolean) {
            DataManager.getInstance().putSystemBoolean(str, (Boolean) obj);
            return;
        }
        // Any other value type is merged into the SystemData map. Existing keys are kept and only
        // this key is replaced before the map is stored again.
        Map systemData = MapsKt.toMutableMap(get("SystemData"));
        systemData.put(str, obj);
        put("SystemData", systemData);
    }
}
