// Stand-in for the Salesforce support-cases SDK (not served): one field of the create-case
// form.
package com.salesforce.android.cases.core.model;

public final class CaseField {
    private final String name;

    public CaseField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
