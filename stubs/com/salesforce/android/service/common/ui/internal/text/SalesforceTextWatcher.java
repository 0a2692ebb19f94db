// Stand-in for the Salesforce service-common UI library (not served): a TextWatcher that hands
// each finished change to one listener.
package com.salesforce.android.service.common.ui.internal.text;

import android.text.Editable;
import android.text.TextWatcher;

public class SalesforceTextWatcher implements TextWatcher {
    private OnAfterTextChangedListener listener;

    public void setOnAfterTextChangedListener(OnAfterTextChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (listener != null) {
            listener.onAfterTextChanged(editable);
        }
    }

    public interface OnAfterTextChangedListener {
        void onAfterTextChanged(Editable editable);
    }
}
