/*
 * Editor-action listener for a text input field that has key-press actions: it records which key
 * was pressed as the field's keyPress value and then dispatches a KEYPRESS event from the field's
 * view.
 */
package com.quaridor.ccmd.ui;

import android.view.KeyEvent;
import android.widget.TextView;
import app.datepicker.ActionHelper;

class EnterKeyListener implements TextView.OnEditorActionListener {
    final TextInputField owner;
    EnterKeyListener(TextInputField owner) {
        this.owner = owner;
    }
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Before render there is no view holder and so no view to dispatch from, so the event is
        // left unhandled.
        if (owner.viewHolder == null) return false;
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                (actionId == TextInputField.getImeAction(owner))) {
            owner.putValue("keyPress", TextInputField.getReturnKeyText(owner));
        } else {
            owner.putValue("keyPress", "");
        }
        ActionHelper.dispatchEvent(owner, "KEYPRESS", owner.getActivity(), owner.viewHolder.getView());
        return false;
    }
}
