package com.pdi.common.network;

/**
 * Supplies and applies a module's own auth token to its requests.
 */
public interface AuthTokenHelperI {
    BaseHttpRequest addAuthToken(BaseHttpRequest request, String authToken, String authType);

    String getNewAuthToken(String authType);

    boolean isTokenValid(String authType, String token);
}
