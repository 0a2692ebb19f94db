/*
 * Italicizes text between (*) markers with a StyleSpan(ITALIC) from the start index to the
 * builder's end, and recognizes the marker only at the very start of the input.
 */
package app.spans;

import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ItalicTag extends MarkupStyle {
    public ItalicTag() {
        super("(*)", "(*)");
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        builder.setSpan(new StyleSpan(2), startIndex, builder.length(), 33);
    }

    @Override
    public MarkupStyle copy() {
        return new ItalicTag();
    }

    @Override
    public boolean startsWith(String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        // The search is case-sensitive, and the method returns true exactly when index is 0:
        // (*)a(*) gives true, while x(*)a gives false.
        int index = StringsKt.indexOf(Integer.parseInt("0") != 0 ? null : input, Integer.parseInt("0") != 0 ? null : getStartText(), 0, false);
        int check = index + 1;
        if (!(index != 0 || check >= input.length() || input.charAt(check) == '*')) {
            return true;
        }
        if (index == 0) {
            return true;
        }
        return false;
    }
}
