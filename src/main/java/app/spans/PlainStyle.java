/*
 * A style with empty markers that adds no span, so its text renders unformatted. With empty
 * markers, isWrapped and startsWith accept any input.
 */
package app.spans;

import android.text.SpannableStringBuilder;

import kotlin.jvm.internal.Intrinsics;

public final class PlainStyle extends MarkupStyle {

    public PlainStyle() {
        super("", "");
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
    }

    @Override
    public MarkupStyle copy() {
        return new PlainStyle();
    }
}
