package app.format;

import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.data.JsonData;

/**
 * Named text styles from the content's "styles" (AppStyles / settings.styles): each key is a style
 * name, its value an object with "foreColor" and/or "backColor" (colour text as {@link ColorValue}
 * reads it). applyColors colours a whole text with the style of that name.
 */
public final class SpanColorizer {

    private static final Map<String, JsonData> styles = new HashMap<>();

    private SpanColorizer() {
    }

    /** Replaces the known styles with those of {@code data}. */
    public static synchronized void loadStyles(JsonData data) {
        styles.clear();
        Iterator<String> keys = data.keys();
        while (keys != null && keys.hasNext()) {
            String name = keys.next();
            JsonData style = data.getObject(name);
            if (style != null) {
                styles.put(name.toUpperCase(), style);
            }
        }
    }

    /** The text with the colours of style {@code styleName}; an unknown style leaves it as it is. */
    public static synchronized SpannableString applyColors(SpannableString text, String styleName) {
        JsonData style = styleName == null ? null : styles.get(styleName.toUpperCase());
        if (style == null || text == null) {
            return text;
        }
        if (style.hasKey("foreColor")) {
            Integer color = new ColorValue(style.getStringOrEmpty("foreColor"), "BLACK").getValue();
            text.setSpan(new ForegroundColorSpan(color), 0, text.length(), 0);
        }
        if (style.hasKey("backColor")) {
            Integer color = new ColorValue(style.getStringOrEmpty("backColor"), "TRANSPARENT").getValue();
            text.setSpan(new BackgroundColorSpan(color), 0, text.length(), 0);
        }
        return text;
    }
}
