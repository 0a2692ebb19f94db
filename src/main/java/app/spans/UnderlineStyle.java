/*
 * Underlines text wrapped in double-underscore markers, relying on MarkupStyle for parsing and
 * length counting.
 */
package app.spans;

import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;

import kotlin.jvm.internal.Intrinsics;

public final class UnderlineStyle extends MarkupStyle {

    public UnderlineStyle() {
        super("__", "__");
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // The span reaches the builder's current end, so the underlined text must be appended
        // before this call.
        builder.setSpan(new UnderlineSpan(), startIndex, builder.length(), 33);
    }

    @Override
    public MarkupStyle copy() {
        return new UnderlineStyle();
    }
}
