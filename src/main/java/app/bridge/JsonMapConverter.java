/*
 * Converts between plain maps and JsonData for the bridge classes. A null map becomes an empty
 * JsonData. A null JsonData, or one with no JSON object, becomes an empty LinkedHashMap, so toMap
 * never returns null.
 */
package app.bridge;

import app.data.JsonData;

import com.pdi.common.extensions.ExtensionsKt;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class JsonMapConverter {
    public static final JsonData toJsonWrapper(Map map) {
        return map != null ? new JsonData(new JSONObject(map)) : new JsonData();
    }

    public static final Map<String, Object> toMap(JsonData dataObject) {
        Map<String, Object> mapAsMap;
        JSONObject jsonObject = dataObject != null ? dataObject.getJsonObject() : null;
        return (jsonObject == null || (mapAsMap = ExtensionsKt.asMap(jsonObject)) == null) ? new LinkedHashMap() : mapAsMap;
    }
}
