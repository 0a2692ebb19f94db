package app.util;

import android.content.Context;

/**
 * Keeps the application context for code that has no activity at hand.
 */
public final class AppContextHelper {
    private static Context appContext;

    private AppContextHelper() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
