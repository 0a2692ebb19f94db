package app.spans;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import java.util.ArrayList;

import kotlin.Pair;

import app.format.ColorValue;
import com.quaridor.ccmd.ui.UiElement;

/**
 * Walks a text and styles each marked-up part with the MarkupStyle whose markers wrap it; the
 * text inside a marker pair is formatted again, so styles nest. A link takes the colour of the
 * colour tag around it, else the default link colour.
 */
public final class LinkFormatter {
    public static final Companion Companion = new Companion();

    // Longer markers first, so "***" is not read as "**" or "*".
    private static final MarkupStyle[] STYLES = {
            new BoldItalicTag(), new BoldTag(), new ItalicTag(), new ParenUnderlineStyle(),
            new SuperscriptStyle(), new SubscriptStyle(), new ColorTag(), new FontTag(), new LinkMarkup(),
            new BoldItalicStyle(), new BoldStyle(), new ItalicStyle(), new UnderlineStyle()
    };

    private LinkFormatter() {
    }

    private static MarkupStyle findStyle(String text) {
        for (MarkupStyle style : STYLES) {
            if (style.startsWith(text) && style.isWrapped(text)) {
                return style.copy();
            }
        }
        return null;
    }

    private static CharSequence build(String text, UiElement element, ColorValue color) {
        ArrayList<CharSequence> parts = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            String rest = text.substring(i);
            MarkupStyle style = findStyle(rest);
            String inner = null;
            int length = 0;
            if (style != null) {
                style.setUiState(element);
                style.setFontColor(color);
                // A style reads up to the last end marker of the text it is given, so it is given
                // the shortest piece of the rest that closes with its markers in balance.
                String close = style instanceof LinkMarkup ? ")" : style.getEndText();
                for (int end = rest.indexOf(close, style.getStartText().length()); inner == null && end != -1; end = rest.indexOf(close, end + 1)) {
                    String piece = rest.substring(0, end + close.length());
                    Pair<?, ?> markers = style.findMarkers(piece);
                    if (!markers.getFirst().equals(markers.getSecond())) {
                        continue;
                    }
                    try {
                        String parsed = style.parseText(piece);
                        if (style.getFormattedLength() == piece.length()) {
                            inner = parsed;
                            length = piece.length();
                        }
                    } catch (RuntimeException e) {
                        // not a whole marker pair in this piece
                    }
                }
            }
            if (inner == null || length <= 0 || length > rest.length()) {
                // Not a whole marker pair here: the character stays plain text.
                plain.append(text.charAt(i));
                i++;
                continue;
            }
            if (plain.length() > 0) {
                parts.add(plain.toString());
                plain.setLength(0);
            }
            ColorValue innerColor = style instanceof ColorTag ? style.getFontColor() : color;
            SpannableStringBuilder part = new SpannableStringBuilder(build(inner, element, innerColor));
            style.applySpan(0, part);
            parts.add(part);
            i += length;
        }
        if (plain.length() > 0) {
            parts.add(plain.toString());
        }
        return TextUtils.concat(parts.toArray(new CharSequence[0]));
    }

    public static final class Companion {
        private Companion() {
        }

        public final SpannableString format(String text, UiElement element) {
            return new SpannableString(build(text, element, new ColorValue(0)));
        }

        /** True when the text holds any markup that format styles. */
        public final boolean isLinkable(String text) {
            if (text == null) {
                return false;
            }
            for (int i = 0; i < text.length(); i++) {
                if (findStyle(text.substring(i)) != null) {
                    return true;
                }
            }
            return false;
        }
    }
}
