/*
 * Lowers text wrapped in (#-) markers into subscript, spanning from startIndex to the builder's
 * end once the text is appended.
 */
package app.spans;

import android.text.SpannableStringBuilder;
import android.text.style.SubscriptSpan;

import kotlin.jvm.internal.Intrinsics;

public class SubscriptStyle extends MarkupStyle {

    public SubscriptStyle() {
        super("(#-)", "(#-)");
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // Flag 33 (SPAN_EXCLUSIVE_EXCLUSIVE) keeps text inserted later at either edge out of the
        // subscript.
        builder.setSpan(new SubscriptSpan(), startIndex, builder.length(), 33);
    }

    @Override
    public MarkupStyle copy() {
        return new SubscriptStyle();
    }
}
