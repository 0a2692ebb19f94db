/*
 * Parses a JSON object into a DefaultValuesResponse in two passes over one parsed tree. Gson first
 * maps the object by reflection, with the given date pattern, and then every top-level key except
 * "attributes" is copied into a string map that is set as the response's fields. Writing does
 * nothing, so the adapter only serves reading. The constructor is private, so instances come from
 * create().
 */
package com.salesforce.android.cases.core.internal.http.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.salesforce.android.cases.core.internal.http.response.DefaultValuesResponse;

import java.util.HashMap;
import java.util.Map;

public class DefaultValuesResponseAdapter extends TypeAdapter<DefaultValuesResponse> {

    private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    @Override
    public void write(JsonWriter out, DefaultValuesResponse value) {
        // No-op for our purposes
    }

    @Override
    public DefaultValuesResponse read(JsonReader in) {
        // The stream is read once into a tree, because the reader cannot be consumed twice and
        // both the reflective mapping and the key walk need the same data.
        JsonObject jsonObject = gson.fromJson(in, JsonObject.class);

        DefaultValuesResponse response = gson.fromJson(jsonObject, DefaultValuesResponse.class);

        // Collect every key/value pair except the "attributes" entry
        Map<String, String> fields = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            String key = entry.getKey();
            // Every other top-level value must be a primitive, or getAsString throws. Numbers keep
            // their original text.
            if (!("attributes").equals(key)) {
                fields.put(key, entry.getValue().getAsString());
            }
        }
        // A key that is the same as a mapped property also lands here, so such values appear in
        // both places.
        response.setFields(fields);
        return response;
    }

    private DefaultValuesResponseAdapter() { }

    public static DefaultValuesResponseAdapter create() {
        return new DefaultValuesResponseAdapter();
    }
}
