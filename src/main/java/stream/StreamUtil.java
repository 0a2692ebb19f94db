package stream;

import java.io.BufferedInputStream;
import java.io.InputStream;

/** Wraps an input stream that the app reads line by line or in small pieces in a buffer. */
public final class StreamUtil {

    private StreamUtil() {
    }

    public static InputStream wrap(InputStream in) {
        return in == null ? null : new BufferedInputStream(in);
    }

    public static InputStream buffer(InputStream in) {
        return wrap(in);
    }
}
