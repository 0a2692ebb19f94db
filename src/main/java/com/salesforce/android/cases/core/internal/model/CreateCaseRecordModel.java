package com.salesforce.android.cases.core.internal.model;

import com.google.gson.annotations.SerializedName;
import com.salesforce.android.cases.core.model.CreateCaseRecord;

import java.util.HashMap;
import java.util.Map;

public class CreateCaseRecordModel implements CreateCaseRecord {

    private static final String RECORD_NAME = "record";

    /**
     * Serialized as a single "record" object mapping field names to values.
     */
    @SerializedName(RECORD_NAME) private Map<String, String> record;

    public static class Builder {
        private Map<String, String> recordValues = new HashMap<>();

        /**
         * Set the value for a field of the case record.
         *
         * @param key The field name to set.
         * @param value The field value to set.
         */
        public Builder addValue(String key, String value) {
            // A repeated key overwrites the earlier value.
            recordValues.put(key, value);
            return this;
        }

        /**
         * Build a CreateCaseRecordModel from the added values.
         */
        public CreateCaseRecordModel build() {
            return new CreateCaseRecordModel(this);
        }
    }

    CreateCaseRecordModel(Builder builder) {
        if (builder == null) {
            throw new IllegalStateException("CaseRecordModel.Builder cannot be null.");
        }
        // The builder's map is kept, not copied, so further addValue calls on the same builder
        // also change this record.
        this.record = builder.recordValues;
    }

    @Override
    public Map<String, String> getRecord() {
        return record;
    }
}
