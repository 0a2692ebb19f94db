/*
 * Handles font markup of the form (#F name size)text(#F), whose header may hold a font name, a
 * size or both. parseText stores the body as the result and splits the header into fontName and
 * sizer. applySpan then lays a FontSpan and an AbsoluteSizeSpan from the start index to the
 * builder's end. getFormattedLength reports the characters the whole tag used. fontName and sizer
 * are set only by parseText, so applySpan adds nothing until it has run.
 */
package app.spans;

import kotlin.Pair;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

import com.quaridor.ccmd.ui.UiElement;

import app.format.DimensionValue;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.ui.FontLoader;

public final class FontTag extends MarkupStyle {
    /**
     * Full-match pattern that accepts any token containing at least one digit; such a token is
     * read as a size, and any other as a font name.
     */
    private final kotlin.text.Regex digitPattern = new kotlin.text.Regex("(.)*(\\d)(.)*");
    private String fontName;
    /**
     * Length of the header text between the start marker and ')', used by getFormattedLength; it
     * stays 0 when that text is empty.
     */
    private int labelLength;
    /**
     * Parsed size token, or null when the header had no digit-bearing token, in which case no size
     * span is applied.
     */
    private DimensionValue sizer;

    public FontTag() {
        super("(#F ", "(#F)");
    }

    private final void applyFontSpan(int startIndex, SpannableStringBuilder builder) {
        try {
            // Fonts are looked up by uppercased name, and an unknown name falls back to the
            // OPENSANS-REGULAR entry.
            Map fonts = FontLoader.fontsByName;
            Typeface defaultFont = (Typeface) (Integer.parseInt("0") != 0 ? null : fonts.get("OPENSANS-REGULAR"));
            String key = this.fontName;
            Intrinsics.checkNotNull(key);
            String upperKey = key.toUpperCase();
            Intrinsics.checkNotNullExpressionValue(upperKey, "this as java.lang.String).toUpperCase()");
            if (fonts.get(upperKey) != null) {
                String key2 = Integer.parseInt("0") != 0 ? null : this.fontName;
                Intrinsics.checkNotNull(key2);
                String upperKey2 = key2.toUpperCase();
                Intrinsics.checkNotNullExpressionValue(upperKey2, "this as java.lang.String).toUpperCase()");
                defaultFont = (Typeface) fonts.get(upperKey2);
            }
            // If neither the name nor the fallback is loaded, this throws; the catch logs it and
            // no font span is added.
            Intrinsics.checkNotNull(defaultFont);
            builder.setSpan(new FontSpan(defaultFont), startIndex, builder.length(), 33);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void applySizeSpan(int startIndex, SpannableStringBuilder builder) {
        try {
            // Width passed to DimensionValue.toPixels: 100 unless the UI element has a non-empty
            // width property.
            int width = 100;
            if (getUiState() != null) {
                UiElement uiElement = getUiState();
                Intrinsics.checkNotNull(uiElement);
                if (!TextUtils.isEmpty(uiElement.getNodeValue("width"))) {
                    UiElement currentElement = getUiState();
                    Intrinsics.checkNotNull(currentElement);
                    String value = currentElement.getNodeValue("width");
                    Intrinsics.checkNotNullExpressionValue(value, "getProperty(...)");
                    // A non-numeric width throws NumberFormatException, which is caught below, so
                    // no size span is set.
                    width = Integer.parseInt(value);
                }
            }
            DimensionValue dimensionValue = this.sizer;
            Intrinsics.checkNotNull(dimensionValue);
            builder.setSpan(new AbsoluteSizeSpan(dimensionValue.toPixels(width)), startIndex, builder.length(), 33);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // Font and size are applied independently, so a header with only a size still gets a size
        // span.
        if (!TextUtils.isEmpty(this.fontName)) {
            applyFontSpan(startIndex, builder);
        }
        if (this.sizer != null) {
            applySizeSpan(startIndex, builder);
        }
    }

    @Override
    public String parseText(String input) {
        String text;
        Intrinsics.checkNotNullParameter(input, "input");
        int tagStart = StringsKt.indexOf(Integer.parseInt("0") != 0 ? null : input, getStartText(), Integer.parseInt("0") != 0 ? 1 : 0, true);
        // The first ')' ends the header, and the body runs to the last end marker, matched
        // ignoring case; with no end marker the body is empty.
        int tagClose = StringsKt.indexOf(input, ")", 0, true);
        int end = StringsKt.lastIndexOf(input, Integer.parseInt("0") != 0 ? null : getEndText(), Integer.parseInt("0") != 0 ? 1 : input.length(), true);
        if (end == -1) {
            text = "";
        } else {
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
            // As with color tags, for (#F x)a(#F)b(#F y)c(#F) the body a(#F)b(#F y)c is cut back
            // to a when its first start marker follows its first end marker.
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
        // For (#F Roboto 14)hi(#F) this is Roboto 14, so labelLength becomes 9.
        String locatorSubstring = input.substring(tagStart + getStartText().length(), tagClose);
        Intrinsics.checkNotNullExpressionValue(Integer.parseInt("0") != 0 ? null : locatorSubstring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        String locatorString = locatorSubstring;
        if (!TextUtils.isEmpty(locatorString)) {
            this.labelLength = locatorString.length();
        }
        // The tag header holds a font name and/or a size, separated by whitespace
        List tokens = new kotlin.text.Regex("\\s").split(StringsKt.trim((CharSequence) locatorString).toString(), Integer.parseInt("0") != 0 ? 1 : 0);
        // Drop trailing empty tokens
        List trimmedTokens = kotlin.collections.CollectionsKt.emptyList();
        // Kotlin's split keeps trailing empty strings. An empty header splits into one empty
        // token, so trimmedTokens stays empty and neither fontName nor sizer is set.
        if (!tokens.isEmpty()) {
            ListIterator iterator = tokens.listIterator(tokens.size());
            while (true) {
                if (!iterator.hasPrevious()) {
                    break;
                }
                String token = (String) iterator.previous();
                if (Integer.parseInt("0") != 0) {
                    token = null;
                }
                if (!(token.length() == 0)) {
                    trimmedTokens = kotlin.collections.CollectionsKt.take(tokens, iterator.nextIndex() + 1);
                    break;
                }
            }
        }
        String sizeText = "";
        String[] parts = (String[]) trimmedTokens.toArray(new String[0]);
        // Only the first two tokens are read. Roboto 14 and 14 Roboto both give fontName Roboto
        // and size 14. When both tokens hold digits the second size wins, and when neither does
        // the second name wins.
        if (!(parts.length == 0)) {
            String first = (String) kotlin.collections.ArraysKt.first(parts);
            String trimmedFirst = Integer.parseInt("0") != 0 ? first : StringsKt.trim((CharSequence) first).toString();
            if (this.digitPattern.matches(trimmedFirst)) {
                sizeText = trimmedFirst;
            } else {
                this.fontName = trimmedFirst;
            }
            if (parts.length > 1) {
                String second = parts[1];
                CharSequence trimmedSecond = Integer.parseInt("0") != 0 ? null : StringsKt.trim((CharSequence) second);
                String secondText = Integer.parseInt("0") != 0 ? null : trimmedSecond.toString();
                if (Integer.parseInt("0") == 0) {
                    if (this.digitPattern.matches(secondText)) {
                        sizeText = secondText;
                    } else {
                        this.fontName = secondText;
                    }
                }
            }
        }
        // sizer is replaced only when a size token was found.
        if (sizeText.length() > 0) {
            this.sizer = new DimensionValue(sizeText);
        }
        return getResult();
    }

    @Override
    public MarkupStyle copy() {
        // Fresh instance: fontName, sizer and labelLength are not copied.
        return new FontTag();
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
        // 4 + 2 + 4 + 9 + 1 = 20 for (#F Roboto 14)hi(#F), the full input length; the extra 1 is
        // the header's ')'.
        return length + this.labelLength + 1;
    }
}
