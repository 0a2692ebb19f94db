package com.salesforce.android.cases.core.internal.http.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.salesforce.android.cases.core.internal.http.response.CaseDetailResponse;

import java.util.HashMap;
import java.util.Map;

public class CaseDetailResponseAdapter extends TypeAdapter<CaseDetailResponse> {

    private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    @Override
    public void write(JsonWriter out, CaseDetailResponse value) {
        // No-op for our purposes
    }

    @Override
    public CaseDetailResponse read(JsonReader in) {
        // Parse once into a tree so the same body feeds both the typed binding and the raw key
        // scan. A body that is not a JSON object throws here.
        JsonObject jsonObject = ((JsonElement) gson.fromJson(in, JsonElement.class)).getAsJsonObject();

        CaseDetailResponse caseDetailResponse = gson.fromJson(jsonObject, CaseDetailResponse.class);

        // Collect our custom fields which are composed of key/value pairs where the key ends with __c
        Map<String, String> customFields = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            String key = entry.getKey();
            if (key.endsWith("__c")) {
                // Numbers keep their original text from the tree parse, so 5 is stored as "5". An
                // object value throws.
                customFields.put(key, entry.getValue().getAsString());
            }
        }
        caseDetailResponse.setCustomFields(customFields);
        return caseDetailResponse;
    }

    private CaseDetailResponseAdapter() { }

    public static CaseDetailResponseAdapter create() {
        return new CaseDetailResponseAdapter();
    }
}
