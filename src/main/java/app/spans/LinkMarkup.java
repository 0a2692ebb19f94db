/*
 * Parses a Markdown-style link of the form [text](url), keeping the bracketed text as the result
 * and the URL in a field, then spans the rendered text with a link. parseText must run before
 * applySpan and getFormattedLength, because both read the URL it stores. applySpan also needs the
 * font color to be set first.
 */
package app.spans;

import kotlin.Pair;

import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LinkMarkup extends MarkupStyle {
    /**
     * Filled by parseText and empty until then.
     */
    private String url = "";

    public LinkMarkup() {
        super("[", "](");
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        if (getFontColor() != null) {
            Integer colorValue = getFontColor().getValue();
            // A color value of 0 falls back to a plain URLSpan. A non-zero color gives a
            // LinkColorSpan that carries both the URL and the color.
            if (colorValue == null || colorValue.intValue() != 0) {
                String str2 = this.url;
                Number value = getFontColor().getValue();
                Intrinsics.checkNotNullExpressionValue(value, "getInt(...)");
                builder.setSpan(new LinkColorSpan(str2, value.intValue()), startIndex, builder.length(), 33);
                return;
            }
        }
        String str = this.url;
        builder.setSpan(new URLSpan(str), startIndex, builder.length(), 33);
    }

    @Override
    public String parseText(String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        // The [ need not be at position 0, and rest is everything after it. For "[a](u)", rest is
        // "a](u)", the last "](" is at 1, the first ")" after it is at 4, the result is "a" and
        // the URL is "u".
        int startLinkBracket = StringsKt.indexOf(input, getStartText(), 0, false);
        String rest = input.substring(getStartText().length() + startLinkBracket);
        Intrinsics.checkNotNullExpressionValue(rest, "this as java.lang.String).substring(startIndex)");
        int endTextIndex = StringsKt.lastIndexOf(rest, getEndText(), StringsKt.getLastIndex(rest), false);
        int closingParenthesis = StringsKt.indexOf(rest, ")", endTextIndex + getEndText().length(), false);
        String substring = "";
        if (endTextIndex == -1) {
            substring = "";
        } else {
            substring = input.substring(getStartText().length() + startLinkBracket, getStartText().length() + endTextIndex);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        }
        setResult(substring);

        Pair<Integer, Integer> marks = findMarkers(getResult());
        // Equal, non-zero counts of [ and ]( inside the result mean it swallowed several links.
        // For "[a](u) [b](v)" the last-marker result is "a](u) [b", so the search restarts at the
        // first "](" and the first ")", giving "a" and URL "u".
        if (marks.getFirst().intValue() == marks.getSecond().intValue() && marks.getFirst().intValue() > 0) {
            endTextIndex = StringsKt.indexOf(rest, getEndText(), 0, false);
            closingParenthesis = StringsKt.indexOf(rest, ")", 0, false);

            if (endTextIndex == -1) {
                substring = "";
            } else {
                substring = input.substring(startLinkBracket + getStartText().length(), endTextIndex + getStartText().length());
                Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            }
            setResult(substring);

        }
        // skip the "](" end marker to reach the start of the URL
        endTextIndex += 2;
        String url2 = rest.substring(endTextIndex, closingParenthesis);
        Intrinsics.checkNotNullExpressionValue(url2, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        this.url = url2;

        return getResult();

    }

    @Override
    public MarkupStyle copy() {
        return new LinkMarkup();
    }

    @Override
    public int getFormattedLength() {
        // The +1 counts the closing parenthesis, so the total covers the whole raw link: 6
        // characters for [a](u).
        return getStartText().length() + getResult().length() + getEndText().length() + (url.length()) + 1;
    }
}
