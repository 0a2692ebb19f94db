// Stand-in for the Salesforce support-cases SDK (not served): the default field values of the
// create-case action, read by DefaultValuesResponseAdapter.
package com.salesforce.android.cases.core.internal.http.response;

import java.util.Map;

public class DefaultValuesResponse {
    private transient Map<String, String> fields;

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }
}
