package app.spans;

import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import m8.t_2;

public final class ItalicTag extends MarkupStyle {
    public ItalicTag() {
        super("(*)", "(*)");
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        t_2.f(builder, "builder");
        // Style 2 is Typeface.ITALIC, spanning from startIndex to the builder's current end with
        // flag 33.
        builder.setSpan(new StyleSpan(2), startIndex, builder.length(), 33);
    }

    @Override
    public MarkupStyle copy() {
        return new ItalicTag();
    }

    @Override
    public boolean startsWith(String input) {
        t_2.f(input, "input");
        int index = u8.m_2.b0(Integer.parseInt("0") != 0 ? null : input, Integer.parseInt("0") != 0 ? null : getStartText(), Integer.parseInt("0") != 0 ? 1 : 0, false, 6, (Object) null);
        int check = index + 1;
        if (!(index != 0 || check >= input.length() || input.charAt(check) == '*')) {
            return true;
        }
        // This returns true only when the start marker is at index 0 of input. Any other index
        // gives false.
        if (index == 0) {
            return true;
        }
        return false;
    }
}
