/*
 * Turns a colour given as a "#" hex string or a case-insensitive name into an ARGB int. When the
 * input can't be read, it falls back to a named default colour and queues an "Invalid Color"
 * message. Names resolve through a static table filled on the first lookup, and the channel
 * getters and toString read the stored int through android.graphics.Color.
 */
package app.format;

import android.graphics.Color;

import java.util.HashMap;

import app.datepicker.MessageQueue;

public class ColorValue {
    /**
     * Built by initColors on the first fromName call; keys are upper-case, so every lookup
     * upper-cases the name first.
     */
    private static HashMap NAMED_COLORS = null;
    /**
     * Null until parse or setValue stores a colour; stays null if neither the input nor the
     * default name resolves.
     */
    private Integer value;

    public ColorValue(String sValue, String sDefaultColor) {
        parse(sValue, sDefaultColor);
    }

    public ColorValue(Integer nValue) {
        setValue(nValue);
    }

    private static void initColors() {
        HashMap colors = new HashMap();
        NAMED_COLORS = colors;
        colors.put("BLACK", -16777216);
        NAMED_COLORS.put("BLUE", -16776961);
        NAMED_COLORS.put("WHITE", -1);
        NAMED_COLORS.put("BROWN", -5952982);
        NAMED_COLORS.put("DARKBLUE", -16777077);
        NAMED_COLORS.put("DARKGRAY", -5658199);
        NAMED_COLORS.put("DARKGREEN", -16751616);
        NAMED_COLORS.put("DARKRED", -7667712);
        NAMED_COLORS.put("GRAY", -8355712);
        NAMED_COLORS.put("GREEN", -16744448);
        NAMED_COLORS.put("PURPLE", -8388480);
        NAMED_COLORS.put("RED", -65536);
        NAMED_COLORS.put("BLACKGLASS", -1073741824);
        NAMED_COLORS.put("BLUEGLASS", -1073741569);
        NAMED_COLORS.put("BROWNGLASS", -1062917590);
        NAMED_COLORS.put("DARKREDGLASS", -1064632320);
        NAMED_COLORS.put("GRAYGLASS", -1065320320);
        NAMED_COLORS.put("GREENGLASS", -1073709056);
        NAMED_COLORS.put("TRANSPARENT", 0);
    }

    public static Integer fromName(String sName) {
        if (NAMED_COLORS == null) {
            initColors();
        }
        // Returns null for a name not in the table, e.g. "CYAN"; a null name throws
        // NullPointerException from toUpperCase.
        return (Integer) NAMED_COLORS.get(sName.toUpperCase());
    }

    public void setValue(int i) {
        this.value = Integer.valueOf(i);
    }

    public ColorValue parse(String color, String sDefaultColor) {
        if (color.startsWith("#")) {
            try
            {
                // Color.parseColor accepts #RRGGBB or #AARRGGBB and throws on anything else; the
                // exception is dropped, and on a fresh object value stays null, so the default
                // below applies.
                this.value = Color.parseColor(color);
            }
            catch (Exception e)
            {
            }

        } else {
            this.value = fromName(color);
        }

        if (this.value == null) {
            this.value = fromName(sDefaultColor);
            // The input "NOTSET", in any case, takes the default quietly; any other unreadable
            // input, e.g. "#12", queues "Invalid Color : #12".
            if (!color.equalsIgnoreCase("NOTSET")) {
                StringBuilder sb = new StringBuilder();
                if (Integer.parseInt("0") == 0)
                {
                    sb.append("Invalid Color : ");
                }

                MessageQueue.enqueue(sb.append(color).toString());
            }
        }
        // Stores the result on this object and also returns it wrapped in a new instance.
        return new ColorValue(this.value);
    }
    public int alpha()
    {
        return Color.alpha(value);
    }
    public int blue()
    {
        return Color.blue(value);
    }
    public int green()
    {
        return Color.green(value);
    }
    public Integer getValue() {
        return this.value;
    }
    /** The colour as an int, under the name most callers use. */
    public Integer getColor() {
        return this.value;
    }
    public int red() { return Color.red(value); }

    // formatted as #AARRGGBB
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        // Each channel is two upper-case hex digits, so a value parsed from "#80ff0000" prints as
        // "#80FF0000".
        sb.append(String.format("%02X", alpha()));
        sb.append(String.format("%02X", red()));
        sb.append(String.format("%02X", green()));
        return sb.append(String.format("%02X", blue())).toString();
    }
}
