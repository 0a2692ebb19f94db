// Stand-in for the Salesforce support-cases SDK (not served): its string helpers.
package com.salesforce.android.cases.core.internal.util;

import android.text.Html;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /** The text of an HTML fragment, tags dropped and entities decoded. */
    public static String removeHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
