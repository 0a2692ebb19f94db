package app.spans;

import android.text.TextPaint;
import android.text.style.URLSpan;

import m8.t_2;

public final class LinkColorSpan extends URLSpan {
    private int linkColor;

    public LinkColorSpan(String url) {
        super(url);
        t_2.f(url, "url");
    }

    public LinkColorSpan(String url, int linkColor) {
        this(url);
        t_2.f(url, "url");
        this.linkColor = linkColor;
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        t_2.f(drawState, "drawState");
        if (Integer.parseInt("0") == 0) {
            // This is set before super, which colours the text from drawState.linkColor. The
            // one-argument constructor leaves linkColor at 0.
            drawState.linkColor = this.linkColor;
        }
        super.updateDrawState(drawState);
    }
}
