/*
 * Checks LinkFormatter's markup under Robolectric. It covers double asterisks for bold, (#C
 * Name)…(#C) for a named colour and [text](url) for a link, each turned into a span over the plain
 * text with its markers removed; text without matched markers is left as it is.
 */
package app.spans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LinkFormatterTest {

    /**
     * Returns the one span of the given type over the whole text, and fails with the type's name
     * when there are none or several.
     */
    private static <T> T only(SpannableString text, Class<T> type) {
        T[] spans = text.getSpans(0, text.length(), type);
        assertEquals(type.getSimpleName(), 1, spans.length);
        return spans[0];
    }

    @Test
    public void boldColourAndLinkAreStyledAndTheirMarkersDropped() {
        // Offsets count after the markers are dropped, so in "Hi red site end" the bold span runs
        // from 0 to 2.
        SpannableString text = LinkFormatter.Companion.format("**Hi** (#C Red)red(#C) [site](https://x.io) end", null);
        assertEquals("Hi red site end", text.toString());

        StyleSpan bold = only(text, StyleSpan.class);
        assertEquals(0, text.getSpanStart(bold));
        assertEquals(2, text.getSpanEnd(bold));

        ForegroundColorSpan red = only(text, ForegroundColorSpan.class);
        assertEquals(Color.RED, red.getForegroundColor());
        assertEquals("red", text.subSequence(text.getSpanStart(red), text.getSpanEnd(red)).toString());

        URLSpan link = only(text, URLSpan.class);
        assertEquals("https://x.io", link.getURL());
        assertEquals("site", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
    }

    @Test
    public void linkInsideAColourTagTakesThatColour() {
        SpannableString text = LinkFormatter.Companion.format("(#C Blue)[go](https://y.io)(#C)", null);
        assertEquals("go", text.toString());
        // Inside a colour tag, the link span is a LinkColorSpan that sets the tag's colour as the
        // paint's link colour.
        LinkColorSpan link = (LinkColorSpan) only(text, URLSpan.class);
        assertEquals("https://y.io", link.getURL());
        android.text.TextPaint paint = new android.text.TextPaint();
        link.updateDrawState(paint);
        assertEquals(Color.BLUE, paint.linkColor);
    }

    @Test
    public void unmatchedMarkersStayPlainText() {
        assertTrue(LinkFormatter.Companion.isLinkable("a **b** c"));
        // Single asterisks, as in arithmetic, are not a bold pair, so format returns the text
        // unchanged.
        assertEquals(false, LinkFormatter.Companion.isLinkable("2 * 3 = 6"));
        assertEquals("2 * 3 = 6", LinkFormatter.Companion.format("2 * 3 = 6", null).toString());
    }
}
