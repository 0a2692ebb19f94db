package com.pdi.common.data;

import com.pdi.common.network.AuthTokenHelperI;

import java.util.Map;

/**
 * Hooks a module hands to the app's API loader: URL building, auth tokens, and response shaping.
 */
public interface DataLoadHelperInterface {
    String buildUrl(String path);

    AuthTokenHelperI getAuthTokenHelper();

    boolean isHTTPErrorNeeded();

    Map manipulateResponse(String actionName, Map data);

    String standardizeResponse(Map loadData, String response);
}
