/*
 * Raises text wrapped in (#+) markers into superscript, spanning from startIndex to the builder's
 * end once the text is appended.
 */
package app.spans;

import android.text.SpannableStringBuilder;
import android.text.style.SuperscriptSpan;

import kotlin.jvm.internal.Intrinsics;

public final class SuperscriptStyle extends MarkupStyle {

    public SuperscriptStyle() {
        super("(#+)", "(#+)");
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // Flag 33 (SPAN_EXCLUSIVE_EXCLUSIVE) keeps text inserted later at either edge out of the
        // superscript.
        builder.setSpan(new SuperscriptSpan(), startIndex, builder.length(), 33);
    }

    @Override
    public MarkupStyle copy() {
        return new SuperscriptStyle();
    }
}
