/*
 * Runnable that records a Tap analytics event for the owner of the listener's button element, then
 * dispatches that element's CLICK event with its activity and the given view.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import app.datepicker.ActionHelper;
import app.member.AnalyticsTracker;

class ClickTask implements Runnable {
    final ClickListener listener;
    final View view;

    ClickTask(ClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void run() {
        AnalyticsTracker.Companion.getInstance().trackEvent("Tap", RippleButtonElement.getOwner(listener.element));
        ActionHelper.dispatchEvent(listener.element, "CLICK", listener.element.getActivity(), view);
    }
}
