package com.quaridor.ccmd.data.tools;

/**
 * Resolves a "|~ ... ~|" token, such as a popup target, to its text.
 */
public final class TokenResolver {

    private TokenResolver() {
    }

    public static String resolve(String token) {
        return TemplateUtils.expandTemplate(token);
    }
}
