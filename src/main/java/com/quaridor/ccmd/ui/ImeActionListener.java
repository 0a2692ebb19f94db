/*
 * Editor-action listener for a text input field that has a return key label but no key-press
 * actions. It stores that label as keyPress when Enter or the configured IME action arrives. It
 * then drops focus for Next or Done, and for Done it also hides the soft keyboard.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class ImeActionListener implements TextView.OnEditorActionListener {
    final TextInputField owner;

    ImeActionListener(TextInputField owner) {
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Treat pressing the Enter key as equivalent to the configured IME action.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                (actionId == TextInputField.getImeAction(owner))) {
            // Save the value of the returnKeyText.
            owner.putValue("keyPress", TextInputField.getReturnKeyText(owner));
        } else {
            owner.putValue("keyPress", "");
        }
        // Go, Search and Send only record keyPress here and leave both focus and the keyboard as
        // they are.
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                   owner.editText.clearFocus();
                 break;

            case EditorInfo.IME_ACTION_DONE:
                // Hide the keyboard and clear the focus.
                    InputMethodManager imm = (InputMethodManager) owner.editText.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(owner.editText.getWindowToken(), 0);
                owner.editText.clearFocus();
                break;

        }

        // Returning false leaves the action unconsumed, so the system's default handling still
        // runs.
        return false;
    }


}
