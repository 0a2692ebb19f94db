/*
 * A text span that underlines its characters in a chosen colour.
 */
package app.format;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class ColoredUnderlineSpan extends CharacterStyle implements UpdateAppearance {
    private final int color;

    public ColoredUnderlineSpan(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        try {
            // Calls TextPaint's hidden setUnderlineText(int, float) by reflection with a thickness
            // of 4; if that call throws, a plain underline is drawn without the custom colour.
            TextPaint.class.getMethod("setUnderlineText", new Class[]{Integer.TYPE, Float.TYPE}).invoke(tp, new Object[]{Integer.valueOf(this.color), Float.valueOf(4.0f)});
        } catch (Exception e) {
            tp.setUnderlineText(true);
        }
    }
}
