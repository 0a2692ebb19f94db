/*
 * Renders text between single * markers in italic, using the marker handling that MarkupStyle
 * provides.
 */
package app.spans;

import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import kotlin.jvm.internal.Intrinsics;

public final class ItalicStyle extends MarkupStyle {

    public ItalicStyle() {
        super("*", "*");
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // StyleSpan 2 is Typeface.ITALIC. Flag 33 (SPAN_EXCLUSIVE_EXCLUSIVE) leaves later text
        // inserted at the edges unstyled.
        builder.setSpan(new StyleSpan(2), startIndex, builder.length(), 33);
    }

    @Override
    public MarkupStyle copy() {
        return new ItalicStyle();
    }
}
