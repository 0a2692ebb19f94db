/*
 * Loads the bundled Open Sans and Red Hat Text typefaces from the app's assets into one shared
 * static map, keyed by uppercase family-and-weight names. loadFonts must run before anything reads
 * fontsByName, because the map starts empty and only that method fills it.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public abstract class FontLoader {
    /**
     * Plain, unsynchronized HashMap with case-sensitive keys, so lookups must use the exact
     * uppercase keys below, and loading should finish before other threads read it.
     */
    public static final Map fontsByName = new HashMap();

    // Registers every bundled typeface under its lookup key.
    public static void loadFonts(Context context) {
        // Calling this again puts fresh Typeface objects under the same keys, replacing the
        // earlier ones. If any asset fails to load and the call throws, the keys put before it
        // stay registered.
        Map map = fontsByName;
        map.put("OPENSANS-BOLD", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf"));
        map.put("OPENSANS-BOLDITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-BoldItalic.ttf"));
        map.put("OPENSANS-EXTRABOLD", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-ExtraBold.ttf"));
        map.put("OPENSANS-EXTRABOLDITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-ExtraBoldItalic.ttf"));
        map.put("OPENSANS-ITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Italic.ttf"));
        map.put("OPENSANS-LIGHT", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Light.ttf"));
        map.put("OPENSANS-LIGHTITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-LightItalic.ttf"));
        map.put("OPENSANS-REGULAR", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
        map.put("OPENSANS-SEMIBOLD", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf"));
        map.put("OPENSANS-SEMIBOLDITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiboldItalic.ttf"));
        map.put("REDHAT-REGULAR", Typeface.createFromAsset(context.getAssets(), "fonts/RedHatText-Regular.ttf"));
        map.put("REDHAT-BOLDITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/RedHatText-BoldItalic.ttf"));
        map.put("REDHAT-BOLD", Typeface.createFromAsset(context.getAssets(), "fonts/RedHatText-Bold.ttf"));
        map.put("REDHAT-ITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/RedHatText-Italic.ttf"));
        map.put("REDHAT-MEDIUM", Typeface.createFromAsset(context.getAssets(), "fonts/RedHatText-Medium.ttf"));
        map.put("REDHAT-MEDIUMITALIC", Typeface.createFromAsset(context.getAssets(), "fonts/RedHatText-MediumItalic.ttf"));
    }
}
