/*
 * Lists the data-store calls the modules make through CommonInit.dataManager: maps are stored,
 * read and removed by key, with separate calls for persistent, secure, system and project data.
 */
package com.pdi.common.data;

import java.util.List;
import java.util.Map;

/**
 * The app's data containers as seen by the modules, as maps.
 */
public interface IDataManager {
    void put(String key, Map<String, Object> value);

    /**
     * Same as put, plus a cache-type string.
     */
    void put(String key, Map<String, Object> value, String cacheType);

    Map<String, Object> get(String key);

    Map<String, Object> getCache();

    /**
     * These path reads give text or a list instead of a map.
     */
    String getGenericPathValue(String path);

    List getPathDataList(String path);

    Map<String, Object> getPersistentData(String key);

    Map<String, Object> getProjectData(Map<String, Object> data);

    Map<String, Object> getSecureData(String key);

    String getSessionDataValue(String path);

    Map<String, Object> getSystemData();

    void putWithoutUiChange(String key, Map<String, Object> value);

    void remove(String key);

    /**
     * Takes a cache type, like the three-argument put.
     */
    void removeAndUpdateViews(String key, String cacheType);

    void removePersistentData(String key);

    void removeSystemData(String key);

    void updateSystemData(String key, Object value);
}
