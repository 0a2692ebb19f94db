package app.format;

/**
 * A duration written as text, in the units of CodecUtils.parseDuration ("500ms", "30s", "5mi",
 * "2hr", "7d", "1w"; a bare number is seconds), taken from now. getMillis() is the epoch time in
 * milliseconds at which the interval ends, the form DataManager.isExpired compares with now.
 */
public class TimeInterval {
    private final long millis;

    public TimeInterval(String duration) {
        millis = System.currentTimeMillis() + parseMillis(duration);
    }

    public long getMillis() {
        return millis;
    }

    private static long parseMillis(String duration) {
        try {
            String text = duration.trim();
            if (text.endsWith("ms")) {
                return (long) Double.parseDouble(text.replace("ms", ""));
            } else if (text.endsWith("s")) {
                return (long) (Double.parseDouble(text.replace("s", "")) * 1000);
            } else if (text.endsWith("mi")) {
                return (long) (Double.parseDouble(text.replace("mi", "")) * 60 * 1000);
            } else if (text.endsWith("hr")) {
                return (long) (Double.parseDouble(text.replace("hr", "")) * 60 * 60 * 1000);
            } else if (text.endsWith("d")) {
                return (long) (Double.parseDouble(text.replace("d", "")) * 24 * 60 * 60 * 1000);
            } else if (text.endsWith("w")) {
                return (long) (Double.parseDouble(text.replace("w", "")) * 7 * 24 * 60 * 60 * 1000);
            }
            return (long) (Double.parseDouble(text) * 1000);
        } catch (Exception e) {
            return 0;
        }
    }
}
