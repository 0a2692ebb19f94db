/*
 * Gives text between (***) markers both bold and italic by laying a bold and an italic StyleSpan
 * over the same range, from the start index to the builder's current end.
 */
package app.spans;

import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import kotlin.jvm.internal.Intrinsics;

public final class BoldItalicTag extends MarkupStyle {
    public BoldItalicTag() {
        super("(***)", "(***)");
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        if (Integer.parseInt("0") == 0) {
            // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text later inserted at either edge does not
            // take either style.
            builder.setSpan(new StyleSpan(1), startIndex, builder.length(), 33);
        }
        builder.setSpan(new StyleSpan(2), startIndex, builder.length(), 33);
    }

    @Override
    public MarkupStyle copy() {
        return new BoldItalicTag();
    }
}
