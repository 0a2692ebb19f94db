package com.quaridor.ccmd.data.tools;

import app.data.JsonData;

/**
 * The text resolution steps that elements use on their definitions.
 */
public final class TextResolver {

    private TextResolver() {
    }

    // The content a reference such as "StaticContent.Header" points at
    public static String loadReference(String reference, JsonData instance) {
        return TemplateUtils.resolveValue(reference, instance);
    }

    // Every "|~ StaticContent... ~|" marker replaced by its content, or "" when one is blank
    public static String resolveStaticContent(String text) {
        return TemplateUtils.expandStaticContent(text);
    }

    // The markers that start with startToken replaced, looked up in instance
    public static String replaceTokens(String startToken, String text, JsonData instance) {
        return TemplateUtils.resolveDelimited(startToken, text, instance);
    }

    public static String resolveText(String text, JsonData instance) {
        return TemplateUtils.expandTemplateWith(text, instance);
    }
}
