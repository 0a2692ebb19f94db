package network;

import app.data.JsonData;
import app.token.HttpRequest;

import android.text.TextUtils;

import com.pdi.common.data.DataLoadHelperInterface;
import com.pdi.common.network.AuthTokenHelperI;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds the auth token of a module's data loader to a generic request: the action's "authType"
 * picks the token, which the loader's AuthTokenHelperI makes, checks and puts on the request.
 * Tokens are reused while the helper reports them valid.
 */
public final class Interceptor {
    public static final Interceptor instance = new Interceptor();

    private final Map<String, String> tokens = new HashMap<>();

    private Interceptor() {
    }

    public synchronized Object intercept(HttpRequest request, JsonData data, DataLoadHelperInterface helper) {
        AuthTokenHelperI tokenHelper = helper.getAuthTokenHelper();
        String authType = data.getStringOrEmpty("authType");
        if (tokenHelper == null || TextUtils.isEmpty(authType)) {
            return request;
        }
        String token = tokens.get(authType);
        if (token == null || !tokenHelper.isTokenValid(authType, token)) {
            token = tokenHelper.getNewAuthToken(authType);
            tokens.put(authType, token);
        }
        return tokenHelper.addAuthToken(request, token, authType);
    }
}
