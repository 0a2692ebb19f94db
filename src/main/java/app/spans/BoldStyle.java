/*
 * Renders text between ** markers in bold. MarkupStyle handles parsing and measuring, and this
 * class only adds the span.
 */
package app.spans;

import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import kotlin.jvm.internal.Intrinsics;

public class BoldStyle extends MarkupStyle {

    public BoldStyle() {
        super("**", "**");
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // The span runs from startIndex to the builder's current end, so the styled text must
        // already be appended when this is called.
        builder.setSpan(new StyleSpan(1), startIndex, builder.length(), 33);
    }

    @Override
    public MarkupStyle copy() {
        return new BoldStyle();
    }
}
