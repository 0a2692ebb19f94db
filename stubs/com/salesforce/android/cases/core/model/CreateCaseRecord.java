// Stand-in for the Salesforce support-cases SDK (not served): the record of a case to create,
// field names to values.
package com.salesforce.android.cases.core.model;

import java.util.Map;

public interface CreateCaseRecord {
    Map<String, String> getRecord();
}
