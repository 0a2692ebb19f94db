/*
 * A TypefaceSpan that draws and measures text in a given Typeface object rather than a family
 * name, faking any bold or italic the paint already had that the new typeface lacks.
 */
package app.spans;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import kotlin.jvm.internal.Intrinsics;

public final class FontSpan extends TypefaceSpan {
    private final Typeface typeface;

    public FontSpan(Typeface newType) {
        super("");
        Intrinsics.checkNotNullParameter(newType, "newType");
        this.typeface = newType;
    }

    // Sets the typeface and fakes bold/italic that the paint had but the new typeface lacks
    private final void applyTypeface(Paint paint, Typeface tf) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();
        // This keeps the styles the paint has minus those of tf: an old BOLD_ITALIC (3) with a
        // BOLD tf (1) gives 3 & ~1 = 2, so only the -0.25 skew is added.
        int fake = oldStyle & ((Integer.parseInt("0") != 0 ? 1 : tf.getStyle()) ^ -1);
        if ((fake & 1) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & 2) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
    }

    /**
     * Both the draw and the measure pass apply the typeface, so measured widths match the drawn
     * text.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        Intrinsics.checkNotNullParameter(ds, "ds");
        (Integer.parseInt("0") != 0 ? null : this).applyTypeface(ds, this.typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        Intrinsics.checkNotNullParameter(paint, "paint");
        (Integer.parseInt("0") != 0 ? null : this).applyTypeface(paint, this.typeface);
    }
}
