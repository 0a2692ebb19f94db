/*
 * Text watcher attached to each rendered text input field; on every edit it copies the whole
 * current text into the field's value and into its definition's "value" entry.
 */
package com.quaridor.ccmd.ui;

import android.text.Editable;
import android.text.TextWatcher;

class TextSyncWatcher implements TextWatcher {
    final TextInputField owner;

    TextSyncWatcher(TextInputField owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No action needed
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The full text is copied, not just the changed span, so value always matches what the
        // view shows.
        owner.value = s.toString();
        owner.definition.putString("value", owner.value);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // No action needed
    }



}
