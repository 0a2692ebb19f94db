/*
 * Base class for inline markup styles defined by an opening and a closing marker. parseText pulls
 * the wrapped text out of a raw string and stores it as the result. Subclasses then add an Android
 * span over the rendered text with applySpan, and getFormattedLength gives how many raw characters
 * the markup took. isWrapped and startsWith test raw input against the markers, and copy yields a
 * fresh instance of the same style.
 */
package app.spans;

import kotlin.Pair;

import android.text.SpannableStringBuilder;

import app.format.ColorValue;
import com.quaridor.ccmd.ui.UiElement;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class MarkupStyle {
    private String result;
    private String startText;
    private String endText;
    private UiElement uiState;
    public ColorValue fontColor;

    public MarkupStyle(String startText,String endText) {
        Intrinsics.checkNotNullParameter(startText, "startText");
        Intrinsics.checkNotNullParameter(endText, "endText");
        result = "";
        this.startText = startText;
        this.endText = endText;
    }

    /**
     * Counts non-overlapping, case-insensitive matches by jumping past each hit by the marker's
     * length, so "****" holds two "**".
     */
    private final int countOccurrences(String input, String marker) {
        int count = 0;
        int index = 0;
        while (true) {
            index = StringsKt.indexOf(input, marker, index, true);
            if (index == -1) {
                break;
            }
            count++;
            index += marker.length();
        }
        return count;
    }

    /**
     * Assumes input begins with startText and drops that many characters without checking. The
     * result first ends at the last endText, so for "**a**" it is "a".
     */
    public String parseText(String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        String key = input.substring(startText.length());
        Intrinsics.checkNotNullExpressionValue(key, "this as java.lang.String).substring(startIndex)");
        int index = StringsKt.lastIndexOf(key, endText, StringsKt.getLastIndex(key), false);
        String text = "";
        if (index == -1) {
            text = "";
        } else {
            text = input.substring(startText.length(), index + startText.length());
        }
        result = text;
        Pair markers = this.findMarkers(this.result);
        // Equal, non-zero marker counts inside the result mean it spanned more than one run. For
        // "**a** x **b**" the first pass yields "a** x **b" with two markers of each kind, so the
        // first endText is used instead and the result becomes "a". When the start and end markers
        // are identical, as in bold, the counts always match.
        if (((Number)markers.getFirst()).intValue() == ((Number)markers.getSecond()).intValue() && ((Number)markers.getFirst()).intValue() > 0) {
            index = StringsKt.indexOf(key, endText, 0, false);
            if (index == -1) {
                text = "";
            } else {
                text = input.substring(startText.length(), index + startText.length());
            }

            result = text;
        }

        return result;
    }

    /**
     * True when startText appears anywhere, ignoring case, and endText appears somewhere after it.
     * Unlike startsWith, the start marker need not be at position 0.
     */
    public boolean isWrapped(String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        int startIndex = StringsKt.indexOf(input,startText, 0, true);
        if (startIndex == -1) {
            return false;
        } else {
            String rest = input.substring(startText.length() + startIndex);
            Intrinsics.checkNotNullExpressionValue(rest, "this as java.lang.String).substring(startIndex)");
            return startIndex != -1 && StringsKt.contains(rest, endText, true);
        }
    }

    public boolean startsWith(String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        return StringsKt.startsWith(input, startText, true);
    }

    /**
     * Returns the pair (start-marker count, end-marker count) for the given text.
     */
    public final Pair findMarkers(String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        return new Pair(this.countOccurrences(input, startText), this.countOccurrences(input, endText));
    }

    public abstract void applySpan(int startIndex, SpannableStringBuilder builder);

    public abstract MarkupStyle copy();

    /**
     * Raw characters the markup occupied, for example 5 for "**a**". The value is only meaningful
     * after parseText has set the result.
     */
    public int getFormattedLength() {
        return this.startText.length() + this.result.length() + this.endText.length();
    }

    public final String getResult() {
        return result;
    }

    public final UiElement getUiState() {
        return uiState;
    }

    public final String getEndText() {
        return endText;
    }

    public final String getStartText() {
        return startText;
    }

    public void setUiState(UiElement uiState){
        this.uiState = uiState;
    }

    /**
     * Throws UninitializedPropertyAccessException if setFontColor was never called, so it never
     * returns null.
     */
    public final ColorValue getFontColor() {
        ColorValue color = this.fontColor;
        if (color != null) {
            return color;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("fontColor");
            return null;
        }
    }

    public final void setFontColor(ColorValue fontColor) {
        Intrinsics.checkNotNullParameter(fontColor, "<set-?>");
        this.fontColor = fontColor;
    }

    public final void setResult(String result) {
        Intrinsics.checkNotNullParameter(result, "<set-?>");
        this.result = result;
    }
}
