/*
 * Underlines text wrapped in (__) markers, producing the same UnderlineSpan as UnderlineStyle but
 * through a parenthesized marker pair.
 */
package app.spans;

import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;

import kotlin.jvm.internal.Intrinsics;

public final class ParenUnderlineStyle extends MarkupStyle {

    public ParenUnderlineStyle() {
        super("(__)", "(__)");
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // Covers the range from startIndex to the builder's current end.
        builder.setSpan(new UnderlineSpan(), startIndex, builder.length(), 33);
    }

    @Override
    public MarkupStyle copy() {
        return new ParenUnderlineStyle();
    }
}
