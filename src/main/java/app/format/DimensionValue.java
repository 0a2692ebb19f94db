package app.format;

import android.util.DisplayMetrics;
import android.view.View;

/**
 * A size given as text in the content: "45%" is a percentage of a reference size (the parent's or
 * the view's width or height), "0.5w" / "0.5h" a factor of the parent's width / height, any other
 * number ("10m", "0m", "12") is a size in density independent units that the display metrics turn
 * into pixels.
 */
public class DimensionValue {

    public enum Unit {
        PERCENTAGE,
        WIDTH_FACTOR,
        HEIGHT_FACTOR,
        MEASURE
    }

    private static DisplayMetrics displayMetrics;

    private float value;
    private Unit unit = Unit.MEASURE;

    public DimensionValue(String text) {
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.endsWith("%")) {
            unit = Unit.PERCENTAGE;
        } else if (trimmed.endsWith("w")) {
            unit = Unit.WIDTH_FACTOR;
        } else if (trimmed.endsWith("h")) {
            unit = Unit.HEIGHT_FACTOR;
        }
        String number = trimmed.replaceAll("[^0-9.\\-]", "");
        try {
            value = number.isEmpty() ? 0.0F : Float.parseFloat(number);
        } catch (NumberFormatException e) {
            value = 0.0F;
        }
    }

    public static void setDisplayMetrics(DisplayMetrics metrics) {
        displayMetrics = metrics;
    }

    public float getValue() {
        return value;
    }

    public Unit getUnit() {
        return unit;
    }

    public boolean isPercentage() {
        return unit == Unit.PERCENTAGE;
    }

    public boolean isPercent() {
        return isPercentage();
    }

    public boolean isWidthFactor() {
        return unit == Unit.WIDTH_FACTOR;
    }

    public boolean isHeightFactor() {
        return unit == Unit.HEIGHT_FACTOR;
    }

    /** Pixels of this size; a percentage or a factor is taken of {@code reference} pixels. */
    public int toPixels(int reference) {
        if (unit == Unit.PERCENTAGE) {
            return Math.round(value * reference / 100.0F);
        }
        if (unit == Unit.WIDTH_FACTOR || unit == Unit.HEIGHT_FACTOR) {
            return Math.round(value * reference);
        }
        float density = displayMetrics != null ? displayMetrics.density : 1.0F;
        return Math.round(value * density);
    }

    /** Like {@link #toPixels(int)}, for a reference that may be a measure spec (its size is used). */
    public int resolve(int reference) {
        return toPixels(View.MeasureSpec.getSize(reference));
    }
}
