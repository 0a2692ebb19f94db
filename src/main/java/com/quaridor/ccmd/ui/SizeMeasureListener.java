/*
 * Records the TextView's measured size as values on its AsyncTextBlock on the first pre-draw, then
 * displays the text.
 */
package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;
import android.widget.TextView;

class SizeMeasureListener implements ViewTreeObserver.OnPreDrawListener {

    private final AsyncTextBlock owner;
    private final TextView view;

    SizeMeasureListener(AsyncTextBlock owner, TextView tv) {
        this.owner = owner;
        this.view = tv;
    }

    public boolean onPreDraw() {
        // Removing itself first means it handles only one pre-draw.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        owner.putValue("height", String.valueOf(view.getMeasuredHeight()));
        owner.putValue("width", String.valueOf(view.getMeasuredWidth()));

        owner.displayText(owner.value, view);
        // Returning true lets the pending draw go ahead.
        return true;
    }
}
