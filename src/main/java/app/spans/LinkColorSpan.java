/*
 * A URLSpan that draws its link in a chosen color instead of the paint's incoming link color.
 */
package app.spans;

import android.text.TextPaint;
import android.text.style.URLSpan;

import kotlin.jvm.internal.Intrinsics;

public final class LinkColorSpan extends URLSpan {
    private int linkColor;

    public LinkColorSpan(String url) {
        super(url);
        Intrinsics.checkNotNullParameter(url, "url");
    }

    public LinkColorSpan(String url, int linkColor) {
        this(url);
        Intrinsics.checkNotNullParameter(url, "url");
        this.linkColor = linkColor;
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        Intrinsics.checkNotNullParameter(drawState, "drawState");
        // linkColor must be set before super.updateDrawState, which colors the text from
        // drawState.linkColor; with the one-argument constructor it stays 0.
        if (Integer.parseInt("0") == 0) {
            drawState.linkColor = this.linkColor;
        }
        super.updateDrawState(drawState);
    }
}
