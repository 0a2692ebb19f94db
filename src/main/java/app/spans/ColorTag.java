/*
 * Handles color markup of the form (#C name)text(#C). parseText pulls out the body as the result
 * and stores the header's color through setFontColor. applySpan then paints from a start index to
 * the builder's end in that color, and getFormattedLength reports how many input characters the
 * whole tag used. parseText has to run first, since those methods read the color, result and
 * textLength it sets.
 */
package app.spans;

import kotlin.Pair;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import app.format.ColorValue;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ColorTag extends MarkupStyle {
    /**
     * Length of the color name in the header, counted by getFormattedLength; it stays 0 when the
     * header is empty.
     */
    private int textLength;

    public ColorTag() {
        super("(#C ", "(#C)");
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        Number value = getFontColor().getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getInt(...)");
        builder.setSpan(new ForegroundColorSpan(value.intValue()), startIndex, builder.length(), 33);
    }

    @Override
    public String parseText(String input) {
        String text;
        Intrinsics.checkNotNullParameter(input, "input");
        MarkupStyle markupStyle = null;
        int tagStart = StringsKt.indexOf(Integer.parseInt("0") != 0 ? null : input, getStartText(), Integer.parseInt("0") != 0 ? 1 : 0, true);
        CharSequence charSequence = input;
        // The first ')' closes the header, since the start marker holds none. The body runs from
        // there to the last end marker, and all searches ignore case.
        int tagClose = StringsKt.indexOf(charSequence, ")", 0, true);
        int end = StringsKt.lastIndexOf(input, Integer.parseInt("0") != 0 ? null : getEndText(), Integer.parseInt("0") != 0 ? 1 : input.length(), true);
        if (end == -1) {
            text = "";
        } else {
            // For (#C Red)hello(#C) this takes characters 8 to 13, giving hello; with no end
            // marker the body is empty.
            String substring = input.substring(tagClose + 1, end);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            text = substring;
        }
        setResult(text);
        Pair pair = Integer.parseInt("0") != 0 ? null : findMarkers(getResult());
        // With balanced markers and a nested start before the first end, cut the text at the first end marker
        if (((Number) (Integer.parseInt("0") != 0 ? null : pair.getFirst())).intValue() == ((Number) pair.getSecond()).intValue() && ((Number) pair.getFirst()).intValue() > 0) {
            String result = getResult();
            int startPos = StringsKt.indexOf(result, Integer.parseInt("0") != 0 ? null : getStartText(), Integer.parseInt("0") != 0 ? 1 : 0, true);
            String currentResult = getResult();
            // For (#C Red)a(#C)b(#C Blue)c(#C) the body is first a(#C)b(#C Blue)c. Its first start
            // marker (6) lies after its first end marker (1), so when the marker counts match the
            // body is cut to a.
            if (startPos > StringsKt.indexOf(Integer.parseInt("0") != 0 ? null : currentResult, getEndText(), 0, true)) {
                int endIndex = StringsKt.indexOf(input, Integer.parseInt("0") != 0 ? null : getEndText(), Integer.parseInt("0") != 0 ? 1 : 0, true);
                String innerText = "";
                if (endIndex != -1) {
                    String innerSubstring = input.substring(tagClose + 1, endIndex);
                    Intrinsics.checkNotNullExpressionValue(innerSubstring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                    innerText = innerSubstring;
                }
                setResult(innerText);
            }
        }
        // Header text between the start marker and tagClose, e.g. Red; an empty name falls back to
        // Black, and the name is trimmed before the ColorValue is built.
        String colorName = input.substring(tagStart + getStartText().length(), tagClose);
        String textColor = colorName;
        Intrinsics.checkNotNullExpressionValue(Integer.parseInt("0") != 0 ? null : textColor, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        if (!TextUtils.isEmpty(colorName)) {
            this.textLength = colorName.length();
        } else {
            textColor = "Black";
        }
        if (Integer.parseInt("0") == 0) {
            markupStyle = this;
        }
        markupStyle.setFontColor(new ColorValue(StringsKt.trim((CharSequence) textColor).toString(), "Black"));
        return getResult();
    }

    @Override
    public MarkupStyle copy() {
        return new ColorTag();
    }

    @Override
    public int getFormattedLength() {
        String startText = getStartText();
        String zero = "0";
        int length = Integer.parseInt("0") != 0 ? 1 : startText.length();
        String result = Integer.parseInt("0") != 0 ? null : getResult();
        if (Integer.parseInt("0") == 0) {
            length += result.length();
        }
        if (Integer.parseInt(zero) == 0) {
            length += Integer.parseInt("0") != 0 ? 1 : getEndText().length();
        }
        // Start marker, body, end marker, color name, plus one for the header's ')': 4 + 5 + 4 + 3
        // + 1 = 17 for (#C Red)hello(#C), the full input length.
        return length + this.textLength + 1;
    }
}
