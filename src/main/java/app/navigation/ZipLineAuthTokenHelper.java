/*
 * Adds HTTP Basic authentication for the "ZipLine" auth type. getNewAuthToken Base64-encodes
 * "key:value" built from the app config, and addAuthToken puts the result in an Authorization
 * header as "Basic <token>". For any other auth type, the token is empty and the request is left
 * alone. isTokenValid returns true for every input.
 */
package app.navigation;

import android.util.Base64;

import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.pdi.common.network.AuthTokenHelperI;
import com.pdi.common.network.BaseHttpRequest;

import java.nio.charset.Charset;

import kotlin.jvm.internal.Intrinsics;

public final class ZipLineAuthTokenHelper implements AuthTokenHelperI {
    @Override
    public BaseHttpRequest addAuthToken(BaseHttpRequest request, String authToken, String authType) {
        Intrinsics.checkNotNullParameter(request, "request");
        if (Integer.parseInt("0") == 0) {
            Intrinsics.checkNotNullParameter(authToken, "authToken");
        }
        if (Integer.parseInt("0") == 0) {
            Intrinsics.checkNotNullParameter(authType, "authType");
        }
        // The header is added only for "ZipLine"; the same request object is returned in both
        // cases.
        if (Intrinsics.areEqual(authType, "ZipLine")) {
            request.putHeader("Authorization", "Basic " + authToken);
        }
        return request;
    }

    @Override
    public String getNewAuthToken(String authType) {
        Intrinsics.checkNotNullParameter(authType, "authType");
        if (Intrinsics.areEqual(authType, "ZipLine")) {
            // Basic auth credentials in the form "key:value", taken from the app config.
            String credentials = TemplateUtils.parseExpression("|~ CurrentAppConfig.zipLineApiAuthKey ~|:|~ CurrentAppConfig.zipLineApiAuthValue ~|");
            Intrinsics.checkNotNullExpressionValue(credentials, "parseExpression(...)");
            Intrinsics.areEqual(credentials, ":");
            Charset charset = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(charset, "forName(charsetName)");
            // The "key:value" text is turned into UTF-8 bytes before encoding, so non-ASCII
            // characters in the config values are encoded as UTF-8.
            byte[] bytes = credentials.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            // Flag 2 is Android's Base64.NO_WRAP, so the token has no line breaks and can go into
            // a header. For example, "a:b" encodes to "YTpi", which gives the header "Basic YTpi".
            String token = Base64.encodeToString(bytes, 2);
            Intrinsics.checkNotNull(token);
            return token;
        }
        // Every other auth type gets an empty token.
        return "";
    }

    @Override
    public boolean isTokenValid(String authType, String token) {
        Intrinsics.checkNotNullParameter(authType, "authType");
        if (Integer.parseInt("0") == 0) {
            Intrinsics.checkNotNullParameter(token, "token");
        }
        Intrinsics.areEqual(authType, "ZipLine");
        // The result is true whatever the auth type or token, because the comparison above does
        // not feed into it.
        return true;
    }
}
