/*
 * Shows text wrapped in *** markers as both bold and italic by laying two StyleSpans over the same
 * range. MarkupStyle parses the markers, and this class only adds the spans.
 */
package app.spans;

import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import kotlin.jvm.internal.Intrinsics;

public final class BoldItalicStyle extends MarkupStyle {

    public BoldItalicStyle() {
        super("***", "***");
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // StyleSpan 1 is Typeface.BOLD and 2 is Typeface.ITALIC. Flag 33 is
        // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted later at either edge stays unstyled.
        builder.setSpan(new StyleSpan(1), startIndex, builder.length(), 33);
        builder.setSpan(new StyleSpan(2), startIndex, builder.length(), 33);
    }

    @Override
    public MarkupStyle copy() {
        return new BoldItalicStyle();
    }
}
