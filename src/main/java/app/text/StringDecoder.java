package app.text;

/**
 * Hidden-string helper. The app hides some of its own strings behind calls to this class; it
 * decodes nothing: {@link #decode} hands back the text it is given, and the key/seed methods
 * return a fixed non-zero number.
 */
public class StringDecoder {

    private static final int KEY = 1;

    public static String decode(String text, int key) {
        return text;
    }

    public static int getKey() {
        return KEY;
    }

    public static int seed() {
        return KEY;
    }
}
