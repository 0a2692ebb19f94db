package app.spans;

import a8.s_2;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

import com.quaridor.ccmd.ui.UiElement;

import app.format.DimensionValue;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import m8.t_2;

import app.ui.FontLoader;

public final class FontTag extends MarkupStyle {
    /**
     * Any token containing a digit counts as a size, and any other token as a font name.
     */
    private final u8.j_2 digitPattern = new u8.j_2("(.)*(\\d)(.)*");
    private String fontName;
    private int labelLength;
    private DimensionValue sizer;

    public FontTag() {
        // The header may hold a font name, a size, or both, before the closing ")".
        super("(#F ", "(#F)");
    }

    private final void applyFontSpan(int startIndex, SpannableStringBuilder builder) {
        try {
            Map fonts = FontLoader.fontsByName;
            Typeface defaultFont = (Typeface) (Integer.parseInt("0") != 0 ? null : fonts.get("OPENSANS-REGULAR"));
            String key = this.fontName;
            t_2.c(key);
            // fontsByName keys are matched in upper case using the default locale. An unknown name
            // falls back to the "OPENSANS-REGULAR" entry.
            String upperKey = key.toUpperCase();
            t_2.e(upperKey, "this as java.lang.String).toUpperCase()");
            if (fonts.get(upperKey) != null) {
                String key2 = Integer.parseInt("0") != 0 ? null : this.fontName;
                t_2.c(key2);
                String upperKey2 = key2.toUpperCase();
                t_2.e(upperKey2, "this as java.lang.String).toUpperCase()");
                defaultFont = (Typeface) fonts.get(upperKey2);
            }
            t_2.c(defaultFont);
            builder.setSpan(new FontSpan(defaultFont), startIndex, builder.length(), 33);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void applySizeSpan(int startIndex, SpannableStringBuilder builder) {
        try {
            // Width 100 is used unless the UI state has a non-empty "width" value.
            int width = 100;
            if (getUiState() != null) {
                UiElement uiElement = getUiState();
                t_2.c(uiElement);
                if (!TextUtils.isEmpty(uiElement.getNodeValue("width"))) {
                    UiElement currentElement = getUiState();
                    t_2.c(currentElement);
                    String value = currentElement.getNodeValue("width");
                    t_2.e(value, "getProperty(...)");
                    // A non-numeric width throws here and is caught below, so no size span is set.
                    width = Integer.parseInt(value);
                }
            }
            DimensionValue dimensionValue = this.sizer;
            t_2.c(dimensionValue);
            // The pixel size depends on both the parsed size and this width.
            builder.setSpan(new AbsoluteSizeSpan(dimensionValue.toPixels(width)), startIndex, builder.length(), 33);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applySpan(int startIndex, SpannableStringBuilder builder) {
        t_2.f(builder, "builder");
        // Each span is added only for what the header supplied: a font name, a parsed size, or
        // both.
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
        t_2.f(input, "input");
        int tagStart = u8.m_2.X(Integer.parseInt("0") != 0 ? null : input, getStartText(), Integer.parseInt("0") != 0 ? 1 : 0, true);
        // The header ends at the first ")" in input, so neither name nor size can contain ")".
        int tagClose = u8.m_2.X(input, ")", 0, true);
        int end = u8.m_2.e0(input, Integer.parseInt("0") != 0 ? null : getEndText(), Integer.parseInt("0") != 0 ? 1 : input.length(), true);
        if (end == -1) {
            text = "";
        } else {
            // substring throws if end lies before tagClose + 1.
            String substring = input.substring(tagClose + 1, end);
            t_2.e(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            text = substring;
        }
        setResult(text);
        s_2 pair = Integer.parseInt("0") != 0 ? null : findMarkers(getResult());
        // With balanced markers and a nested start before the first end, cut the text at the first end marker
        if (((Number) (Integer.parseInt("0") != 0 ? null : pair.c())).intValue() == ((Number) pair.d()).intValue() && ((Number) pair.c()).intValue() > 0) {
            String result = getResult();
            int startPos = u8.m_2.X(result, Integer.parseInt("0") != 0 ? null : getStartText(), Integer.parseInt("0") != 0 ? 1 : 0, true);
            String currentResult = getResult();
            // The text is re-cut only when the start marker's position in the result is greater
            // than the end marker's. It then stops at the end marker's position in input.
            if (startPos > u8.m_2.X(Integer.parseInt("0") != 0 ? null : currentResult, getEndText(), 0, true)) {
                int endIndex = u8.m_2.X(input, Integer.parseInt("0") != 0 ? null : getEndText(), Integer.parseInt("0") != 0 ? 1 : 0, true);
                String innerText = "";
                if (endIndex != -1) {
                    String innerSubstring = input.substring(tagClose + 1, endIndex);
                    t_2.e(innerSubstring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                    innerText = innerSubstring;
                }
                setResult(innerText);
            }
        }
        // The header is kept untrimmed, so labelLength counts any surrounding spaces too.
        String locatorSubstring = input.substring(tagStart + getStartText().length(), tagClose);
        t_2.e(Integer.parseInt("0") != 0 ? null : locatorSubstring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        String locatorString = locatorSubstring;
        if (!TextUtils.isEmpty(locatorString)) {
            this.labelLength = locatorString.length();
        }
        // The tag header holds a font name and/or a size, separated by whitespace
        List tokens = new u8.j_2("\\s").d(u8.m_2.X0(locatorString).toString(), Integer.parseInt("0") != 0 ? 1 : 0);
        // Drop trailing empty tokens
        List trimmedTokens = b8.l_2.f();
        if (!tokens.isEmpty()) {
            // After previous(), nextIndex() is that token's index, so nextIndex() + 1 is the
            // number of tokens through the last non-empty one. For example, ["Roboto", "14", ""]
            // gives 2.
            ListIterator iterator = tokens.listIterator(tokens.size());
            while (true) {
                // Reaching the front means every token is empty, and trimmedTokens then keeps its
                // initial value.
                if (!iterator.hasPrevious()) {
                    break;
                }
                String token = (String) iterator.previous();
                if (Integer.parseInt("0") != 0) {
                    token = null;
                }
                if (!(token.length() == 0)) {
                    trimmedTokens = b8.l_2.Y(tokens, iterator.nextIndex() + 1);
                    break;
                }
            }
        }
        String sizeText = "";
        String[] parts = (String[]) trimmedTokens.toArray(new String[0]);
        // Only the first two tokens are read. The second replaces the first when both are the same
        // kind, whether name or size.
        if (!(parts.length == 0)) {
            String first = (String) b8.f_2.w(parts);
            String trimmedFirst = Integer.parseInt("0") != 0 ? first : u8.m_2.X0(first).toString();
            if (this.digitPattern.b(trimmedFirst)) {
                sizeText = trimmedFirst;
            } else {
                // fontName is only ever assigned here and below, so a header with no name token
                // leaves its earlier value.
                this.fontName = trimmedFirst;
            }
            if (parts.length > 1) {
                String second = parts[1];
                CharSequence trimmedSecond = Integer.parseInt("0") != 0 ? null : u8.m_2.X0(second);
                String secondText = Integer.parseInt("0") != 0 ? null : trimmedSecond.toString();
                if (Integer.parseInt("0") == 0) {
                    if (this.digitPattern.b(secondText)) {
                        sizeText = secondText;
                    } else {
                        this.fontName = secondText;
                    }
                }
            }
        }
        // sizer is created only for a non-empty size token. Otherwise applySpan skips the size
        // span.
        if (sizeText.length() > 0) {
            this.sizer = new DimensionValue(sizeText);
        }
        return getResult();
    }

    @Override
    public MarkupStyle copy() {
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
        // For example, "(#F Roboto 14)Hi(#F)" gives 4 + 2 + 4 + 9 + 1 = 20, the whole input.
        return length + this.labelLength + 1;
    }
}
