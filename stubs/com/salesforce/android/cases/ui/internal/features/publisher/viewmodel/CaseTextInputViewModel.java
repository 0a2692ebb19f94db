// Stand-in for the Salesforce support-cases SDK (not served): the text typed into one field of
// the create-case form.
package com.salesforce.android.cases.ui.internal.features.publisher.viewmodel;

import com.salesforce.android.cases.core.model.CaseField;

public class CaseTextInputViewModel {
    private final CaseField field;
    private String text = "";

    public CaseTextInputViewModel(CaseField field) {
        this.field = field;
    }

    public CaseField getField() {
        return field;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
