/*
 * Forwards each call to the matching android.util.Log level, passing the tag through unchanged; d
 * and logDebug are aliases of debug. Each message goes through String.valueOf, so a null message
 * logs as "null" instead of failing.
 */
package app.format;

import android.util.Log;

/**
 * The app's logging wrapper over {@link Log}: one static method per level, tag first.
 */
public final class Logger {

    /**
     * Private, so the class is only used through its static methods.
     */
    private Logger() {
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    /**
     * Log.e appends the throwable's stack trace to the message.
     */
    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
