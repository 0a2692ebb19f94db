package app.format;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * A background colour from the content's text: one colour ("#RRGGBB", "#AARRGGBB" or a name that
 * {@link ColorValue} knows) or several separated by commas, which make a top-to-bottom gradient.
 * Text that names no colour gives transparent.
 */
public class GradientParser {

    private final int[] colors;

    public GradientParser(String text) {
        String[] parts = (text == null ? "" : text).split(",");
        colors = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            Integer value = new ColorValue(parts[i].trim(), "TRANSPARENT").getValue();
            colors[i] = value == null ? 0 : value;
        }
    }

    /** The (first) colour. */
    public Integer getColor() {
        return colors[0];
    }

    public Drawable createDrawable() {
        GradientDrawable drawable;
        if (colors.length > 1) {
            drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        } else {
            drawable = new GradientDrawable();
            drawable.setColor(colors[0]);
        }
        return drawable;
    }
}
