package util;

import app.datepicker.ViewUtils2;

/**
 * Binding paths of elements inside bound lists.
 */
public final class BindingUtils {

    private BindingUtils() {
    }

    /**
     * Puts the indexes of the prefix into the binding: prefix "offers[3]" and binding
     * "offers.name" give "offers[3].name". An empty prefix leaves the binding as it is.
     */
    public static String combine(String prefix, String binding) {
        return ViewUtils2.replaceIndexedPath(prefix, binding);
    }
}
