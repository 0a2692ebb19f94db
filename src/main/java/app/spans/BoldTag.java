/*
 * Bolds text between (**) markers with a StyleSpan(BOLD) running from the start index to the
 * builder's current length, so only text already appended is covered.
 */
package app.spans;

import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import kotlin.jvm.internal.Intrinsics;

public class BoldTag extends MarkupStyle {
    public BoldTag() {
        super("(**)", "(**)");
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        builder.setSpan(new StyleSpan(1), startIndex, builder.length(), 33);
    }

    @Override
    public MarkupStyle copy() {
        return new BoldTag();
    }
}
