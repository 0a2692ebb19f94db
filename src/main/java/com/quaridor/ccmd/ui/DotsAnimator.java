/*
 * Animates a loading preview by showing the shortened text with one, two or three trailing dots.
 * It reposts itself on the handler every second until the shared flag is set.
 */
package com.quaridor.ccmd.ui;

import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

class DotsAnimator implements Runnable {
    private final AsyncTextBlock owner;
    /**
     * Shared with AsyncTextBlock, which sets it to true in showTextOnUi when the full text is
     * ready.
     */
    private final AtomicBoolean finished;
    private final TextView view;
    private final SpannableString text;
    private final Handler handler;
    int dotCount = 0;

    DotsAnimator(AsyncTextBlock owner, AtomicBoolean finished, SpannableString span, TextView tv, Handler uiHandler) {
        this.owner = owner;
        this.finished = finished;
        this.text = span;
        this.view = tv;
        this.handler = uiHandler;
    }

    private void updateView(TextView v, StringBuilder builder) {
        if (v != null) {
            v.setMovementMethod(LinkMovementMethod.getInstance());
            v.setText(new SpannableString(builder.toString()));
            v.setGravity(owner.horizontalGravity | owner.verticalGravity);
        }
    }

    @Override
    public void run() {
        // Once the flag is set, the run returns without reposting, which ends the loop.
        if (!finished.get()) {
            StringBuilder builder;
            dotCount = dotCount + 1;
            builder = new StringBuilder(text.toString());
            // Example: with the preview "Lorem ipsum", successive runs show "Lorem ipsum.", "Lorem
            // ipsum..", "Lorem ipsum...", and then one dot again after dotCount resets to 0.
            switch (dotCount) {
                case 1:
                    builder.append(".");
                    break;
                case 2:
                    builder.append("..");
                    break;
                case 3:
                    builder.append("...");
                    break;
            }
            if (dotCount == 3) {
                dotCount = 0;
            }
            // The view is updated with runOnUiThread, while the next tick is posted to the
            // handler.
            owner.getActivity().runOnUiThread(() -> updateView(view, builder));
            handler.postDelayed(this, 1000);
        }
    }
}
