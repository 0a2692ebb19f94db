package com.quaridor.ccmd.ui;

import android.view.View;

/**
 * Click listener of a button element: the tap is handed to a ClickTask on the UI thread.
 */
class ClickListener implements View.OnClickListener {
    final RippleButtonElement element;

    ClickListener(RippleButtonElement element) {
        this.element = element;
    }

    @Override
    public void onClick(View view) {
        element.getActivity().runOnUiThread(new ClickTask(this, view));
    }
}
