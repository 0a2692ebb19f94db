package app.state;

import actions.ApiActionFiles;
import app.data.JsonData;

/** Payload field writing of {@link ApiActionFiles}, as its Kotlin callers name it. */
public final class StateLookup {

    private StateLookup() {
    }

    public static void setNestedValue(JsonData payload, String parentKey, String key, String value) {
        ApiActionFiles.StateLookup.putField(payload, parentKey, key, value);
    }
}
